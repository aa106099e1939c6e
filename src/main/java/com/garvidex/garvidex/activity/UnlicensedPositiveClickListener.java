package com.garvidex.garvidex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Positive button of the unlicensed dialog: retry runs the licence check again, buy opens the
 * app's store page.
 */
public final class UnlicensedPositiveClickListener implements DialogInterface.OnClickListener {

    public final ActivityMain activity;
    public final boolean retry;

    public UnlicensedPositiveClickListener(ActivityMain activity, boolean retry) {
        this.activity = activity;
        this.retry = retry;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // One listener class serves both dialog variants; retry picks between a new licence check
        // and the store page.
        if (retry) {
            activity.checkLicense();
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        }
    }
}
