package com.garvidex.garvidex.activity;

import android.content.DialogInterface;

/**
 * Quit button of the unlicensed dialog: closes the main screen.
 */
public final class QuitClickListener implements DialogInterface.OnClickListener {

    public final ActivityMain activity;

    public QuitClickListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Finishing the main screen ends it without a retry or a visit to the store.
        activity.finish();
    }
}
