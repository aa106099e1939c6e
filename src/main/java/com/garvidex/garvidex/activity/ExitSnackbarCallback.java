package com.garvidex.garvidex.activity;

import com.google.android.material.snackbar.Snackbar;

/**
 * When the "press again to exit" snackbar goes away, the back press count starts again.
 */
public final class ExitSnackbarCallback extends Snackbar.Callback {

    public final ActivityMain activity;

    public ExitSnackbarCallback(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        // Any dismissal, whether timed out or swiped, resets the count, so the next back press
        // starts over.
        activity.backPressCount = 0;
    }
}
