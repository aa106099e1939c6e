package com.garvidex.garvidex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.garvidex.garvidex.preferences.AppPreferences;

/**
 * Rate button of the rate dialog: opens the app's store page; the dialog is not offered again.
 */
public final class RateAppClickListener implements DialogInterface.OnClickListener {

    public final ActivityMain activity;

    public RateAppClickListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
        // This is the same flag the never button sets, so the dialog is not offered again; it is
        // stored only once startActivity has returned.
        AppPreferences.setOptionA50(true, activity);
        dialog.cancel();
    }
}
