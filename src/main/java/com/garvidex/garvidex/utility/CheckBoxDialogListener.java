/*
 * Forwards a view click to the static NotificationHelper method lambda$showEventsLogOptions$31. It
 * passes the dialog, label, check box and context fixed at construction, plus the clicked view;
 * the listener keeps no other state.
 */
package com.garvidex.garvidex.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

public final class CheckBoxDialogListener implements View.OnClickListener {
    public final Dialog dialog;
    public final String label;
    public final CheckBox checkBox;
    public final Context context;

    public CheckBoxDialogListener(Dialog dialog, String label, CheckBox checkBox, Context context) {
        this.dialog = dialog;
        this.label = label;
        this.checkBox = checkBox;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        NotificationHelper.lambda$showEventsLogOptions$31(dialog, label, checkBox, context, view);
    }
}
