/*
 * When run, sets the main screen's bannerLayout to VISIBLE if show is true, otherwise to GONE, so
 * a hidden banner also frees its layout space.
 */
package com.garvidex.garvidex.activity;

import android.view.View;

import com.garvidex.garvidex.premium.R;

/**
 * Shows or hides the ad banner of the main screen.
 */
public final class AdVisibilityRunnable implements Runnable {

    public final ActivityMain activity;
    public final boolean show;

    public AdVisibilityRunnable(ActivityMain activity, boolean show) {
        this.activity = activity;
        this.show = show;
    }

    @Override
    public void run() {
        activity.findViewById(R.id.bannerLayout).setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
