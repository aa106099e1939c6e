/*
 * Routes a dialog button press to the DeleteProfileTask's confirm, passing the view captured at
 * construction along with the dialog and the pressed button's which code.
 */
package com.garvidex.garvidex.fragment;

import android.content.DialogInterface;
import android.view.View;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final ProfileListFragment.ProfileListActions.DeleteProfileTask task;
    public final View view;

    public DialogClickListener(ProfileListFragment.ProfileListActions.DeleteProfileTask task, View view) {
        this.task = task;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        task.confirm(view, dialog, which);
    }
}
