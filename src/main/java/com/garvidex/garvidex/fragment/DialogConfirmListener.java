/*
 * Adapts a dialog button click into a save call on an EditProfileDialogFragment, carrying the
 * Profile fixed at construction so the handler knows which profile the dialog edited.
 */
package com.garvidex.garvidex.fragment;

import android.content.DialogInterface;

import com.garvidex.garvidex.calendar.Profile;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {

    public final EditProfileDialogFragment presenter;
    public final Profile item;

    public DialogConfirmListener(EditProfileDialogFragment presenter, Profile item) {
        this.presenter = presenter;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.presenter.onSaveClick(this.item, dialog, which);
    }
}
