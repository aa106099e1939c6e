/*
 * Dialog button listener that hands the dialog and the pressed button's which code to the
 * white-list actions object's onDialogClick, keeping no state of its own.
 */
package com.garvidex.garvidex.fragment;

import android.content.DialogInterface;

public final class WhiteListDialogClickListener implements DialogInterface.OnClickListener {
    public final FragmWhiteListProf.WhiteListActions whiteListProfile;

    public WhiteListDialogClickListener(FragmWhiteListProf.WhiteListActions whiteListProfile) {
        this.whiteListProfile = whiteListProfile;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        whiteListProfile.onDialogClick(dialog, which);
    }
}
