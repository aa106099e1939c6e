/*
 * Forwards a dialog click to the static NotificationHelper method
 * lambda$showNotificationAccessSettings$16$NotificationHelper, with the activity given at
 * construction, the dialog and the clicked button or item value.
 */
package com.garvidex.garvidex.utility;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ActivityDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        NotificationHelper.lambda$showNotificationAccessSettings$16$NotificationHelper(activity, dialogInterface, i);
    }
}
