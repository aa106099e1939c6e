/*
 * Adapts a dialog button click into a call on EditProfileDialogFragment.onCancelClick, passing the
 * dialog and the pressed button's index through unchanged.
 */
package com.garvidex.garvidex.fragment;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnClickListener {

    public final EditProfileDialogFragment presenter;

    public DialogCancelListener(EditProfileDialogFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.presenter.onCancelClick(dialog, which);
    }
}
