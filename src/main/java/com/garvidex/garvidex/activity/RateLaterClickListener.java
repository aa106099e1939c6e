package com.garvidex.garvidex.activity;

import android.content.DialogInterface;

import com.garvidex.garvidex.preferences.AppPreferences;

/**
 * Later button of the rate dialog: the seven days are counted again from now.
 */
public final class RateLaterClickListener implements DialogInterface.OnClickListener {

    public final ActivityMain activity;

    public RateLaterClickListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Option A51 holds the epoch-millisecond time the seven days count from; the never flag
        // stays unset.
        AppPreferences.setOptionA51(System.currentTimeMillis(), activity);
        dialog.cancel();
    }
}
