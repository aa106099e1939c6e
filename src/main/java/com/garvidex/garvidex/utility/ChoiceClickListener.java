/*
 * Dialog click listener bound to a fixed position at construction. On each click it passes that
 * position, the dialog and the which value to onRationaleConfirmed.
 */
package com.garvidex.garvidex.utility;

import android.content.DialogInterface;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final PermissionUtils.LocationRationaleDialog listener;
    public final int position;

    public ChoiceClickListener(PermissionUtils.LocationRationaleDialog listener, int position) {
        this.listener = listener;
        // The position is fixed here and does not come from the click, so each listener instance
        // always reports the same value.
        this.position = position;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.listener.onRationaleConfirmed(this.position, dialog, which);
    }
}
