/*
 * Works out once, when the class loads, whether the device runs API level 21 or higher, and
 * answers each later query from that stored flag.
 */
package com.garvidex.garvidex.utility;

import android.os.Build;

import java.util.Hashtable;

public class AndroidVersion {
    private static final boolean atLeastLollipop = (getSdkInt() >= 21);
    static {
        new Hashtable<>();
    }

    private static int getSdkInt() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static boolean isAtLeastLollipop() {
        return atLeastLollipop;
    }
}
