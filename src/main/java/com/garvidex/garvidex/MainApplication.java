package com.garvidex.garvidex;

import android.app.Application;
import android.content.Context;

import com.garvidex.garvidex.premium.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * Application class of the app; getInstance casts the application context to it.
 */
public class MainApplication extends Application {
    /**
     * The whitelisted numbers of the running profile or event, loaded by WhiteListLoader; null
     * until the first load.
     */
    public static ArrayList<String> whiteList;

    private Tracker tracker;

    /**
     * Works only while this class is the application class declared for the app; otherwise the
     * cast throws ClassCastException.
     */
    public static MainApplication getInstance(Context context) {
        return (MainApplication) context.getApplicationContext();
    }

    /**
     * The tracker is created lazily on first use; synchronized so that concurrent callers share
     * one instance instead of each building a tracker.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // The tracker is configured from the global_tracker XML resource.
            tracker = analytics.newTracker(R.xml.global_tracker);
        }

        return tracker;
    }
}
