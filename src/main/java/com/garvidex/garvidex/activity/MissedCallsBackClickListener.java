/*
 * Finishes the held activity on any click, without setting a result.
 */
package com.garvidex.garvidex.activity;

import android.view.View;

/**
 * The back button closes the missed-calls screen.
 */
final class MissedCallsBackClickListener implements View.OnClickListener {

    private final ActivityChiamatePerse activity;

    MissedCallsBackClickListener(ActivityChiamatePerse activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
