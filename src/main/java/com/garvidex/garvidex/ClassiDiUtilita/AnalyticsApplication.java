package com.garvidex.garvidex.ClassiDiUtilita;

import android.app.Application;

import com.garvidex.garvidex.premium.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker tracker;

    /**
     * The tracker is created lazily on first use; synchronized so that concurrent callers share
     * one instance instead of each building a tracker.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }

        return tracker;
    }
}
