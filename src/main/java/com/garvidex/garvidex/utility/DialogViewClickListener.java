/*
 * Adapts a view click into NotificationHelper.onDialogViewClick, forwarding the dialog and
 * NotificationHelper.Action captured at construction together with the clicked view.
 */
package com.garvidex.garvidex.utility;

import android.app.Dialog;
import android.view.View;

public final class DialogViewClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final NotificationHelper.Action action;

    public DialogViewClickListener(Dialog dialog, NotificationHelper.Action action) {
        super();
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        NotificationHelper.onDialogViewClick(dialog, action, v);
    }
}
