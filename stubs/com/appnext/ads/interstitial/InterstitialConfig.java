// Stand-in for the Appnext ad SDK (ad service, not served here): interstitial options.
package com.appnext.ads.interstitial;

public class InterstitialConfig {

    private boolean mute;

    private boolean backButtonCanClose;

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setBackButtonCanClose(boolean backButtonCanClose) {
        this.backButtonCanClose = backButtonCanClose;
    }
}
