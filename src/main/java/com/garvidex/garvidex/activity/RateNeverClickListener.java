/*
 * Saves the rate dialog's "don't show again" answer and closes the dialog.
 */
package com.garvidex.garvidex.activity;

import android.content.DialogInterface;

import com.garvidex.garvidex.preferences.AppPreferences;

/**
 * "Don't show again" button of the rate dialog.
 */
public final class RateNeverClickListener implements DialogInterface.OnClickListener {

    public final ActivityMain activity;

    public RateNeverClickListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // RateAppClickListener sets this same flag after it opens the store page.
        AppPreferences.setOptionA50(true, activity);
        dialog.cancel();
    }
}
