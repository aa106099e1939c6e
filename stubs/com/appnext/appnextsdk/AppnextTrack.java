// Stand-in for the Appnext ad SDK (ad service, not served here): tracks nothing.
package com.appnext.appnextsdk;

import android.content.Context;

public class AppnextTrack {

    public static void track(Context context) {
    }
}
