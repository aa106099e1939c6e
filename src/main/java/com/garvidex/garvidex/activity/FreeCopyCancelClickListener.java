package com.garvidex.garvidex.activity;

import android.content.DialogInterface;

/**
 * Cancel of the dialog about an installed free copy: keeps both.
 */
public final class FreeCopyCancelClickListener implements DialogInterface.OnClickListener {

    public final ActivityMain activity;

    public FreeCopyCancelClickListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the dialog is closed; the free copy stays installed and nothing is recorded.
        dialog.cancel();
    }
}
