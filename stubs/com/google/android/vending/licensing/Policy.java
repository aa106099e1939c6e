// Stand-in for Google Play Licensing (licence server, not served here): the policy type and the
// reason codes the licence callback receives.
package com.google.android.vending.licensing;

public interface Policy {

    int LICENSED = 0x0100;

    int NOT_LICENSED = 0x0231;

    int RETRY = 0x0123;
}
