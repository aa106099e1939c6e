// Stand-in for Google Play Licensing (licence server, not served here): the obfuscator the policy
// is built with; nothing is stored, so nothing is obfuscated.
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
