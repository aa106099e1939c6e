/*
 * Adapts a dialog button click into a call to NotificationHelper.onActivityClick, passing the
 * Activity captured at construction with the clicked dialog and button index.
 */
package com.garvidex.garvidex.utility;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ActivityClickListener(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NotificationHelper.onActivityClick(activity, dialog, which);
    }
}
