/*
 * Adapts a dialog button click into NotificationHelper.onActivityDialogClick, forwarding the
 * Activity captured at construction together with the clicked dialog and button index.
 */
package com.garvidex.garvidex.utility;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ActivityDialogClickListener(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NotificationHelper.onActivityDialogClick(activity, dialog, which);
    }
}
