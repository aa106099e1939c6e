package com.garvidex.garvidex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Enable button of the notification-access prompt: opens the system list of notification
 * listeners.
 */
public final class NotificationAccessClickListener implements DialogInterface.OnClickListener {

    public final ActivityMain activity;

    public NotificationAccessClickListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This only opens the settings screen; whether access was actually granted has to be
        // checked again afterwards.
        activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        dialog.cancel();
    }
}
