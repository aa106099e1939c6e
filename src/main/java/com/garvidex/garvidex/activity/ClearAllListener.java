/*
 * Passes the dialog and the pressed button on, unchanged, to the held AddButtonListener's
 * onClearConfirm.
 */
package com.garvidex.garvidex.activity;

import android.content.DialogInterface;

/**
 * Positive button of the clear-list dialog.
 */
public final class ClearAllListener implements DialogInterface.OnClickListener {

    public final AddButtonListener listener;

    public ClearAllListener(AddButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        listener.onClearConfirm(dialog, which);
    }
}
