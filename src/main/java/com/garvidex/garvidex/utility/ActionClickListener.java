/*
 * Forwards a view click to the static NotificationHelper method
 * lambda$showInterruptionsNotification$12$NotificationHelper. It passes the label, context and
 * dialog fixed at construction, plus the clicked view.
 */
package com.garvidex.garvidex.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final String label;
    public final Context context;
    public final Dialog dialog;

    public ActionClickListener(String label, Context context, Dialog dialog) {
        this.label = label;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        NotificationHelper.lambda$showInterruptionsNotification$12$NotificationHelper(label, context, dialog, view);
    }
}
