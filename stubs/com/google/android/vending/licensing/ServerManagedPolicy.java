// Stand-in for Google Play Licensing (licence server, not served here): a policy object that the
// licence check is built with; it keeps no licence data, since the stand-in server never grants one.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
