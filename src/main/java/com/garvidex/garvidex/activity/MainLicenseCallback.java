package com.garvidex.garvidex.activity;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

/**
 * Answer of the licence check of the main screen. A refusal shows the unlicensed dialog: with the
 * retry buttons when the server asked for a retry (dialog 1), with the buy buttons otherwise
 * (dialog 0). An allowed licence changes nothing.
 */
public final class MainLicenseCallback implements LicenseCheckerCallback {

    public final ActivityMain activity;

    public MainLicenseCallback(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void allow(int reason) {
    }

    @Override
    public void dontAllow(int reason) {
        // The answer can arrive after the screen has begun finishing; no dialog is shown then.
        if (activity.isFinishing())
            return;
        activity.showDialog(reason == Policy.RETRY ? 1 : 0);
    }

    @Override
    public void applicationError(int errorCode) {
        // Application errors are treated as refusals: the error code is compared with Policy.RETRY
        // as if it were a reason.
        dontAllow(errorCode);
    }
}
