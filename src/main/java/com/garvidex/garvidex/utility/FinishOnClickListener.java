/*
 * Click listener that keeps an Activity and passes it, along with the clicked dialog and button
 * index, to NotificationHelper.onActivityDialogClick.
 */
package com.garvidex.garvidex.utility;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public FinishOnClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NotificationHelper.onActivityDialogClick(this.activity, dialog, which);
    }
}
