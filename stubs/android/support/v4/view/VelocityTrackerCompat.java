/*
 * Stand-in for the Android support library (com.android.support:support-v4 26.0.2), which is not
 * served here; the served slidinguppanel 3.4.0 library calls it. Small working replacement: only
 * the members slidinguppanel calls, done with the platform classes they wrapped.
 */
package android.support.v4.view;

import android.view.VelocityTracker;

public final class VelocityTrackerCompat {

    private VelocityTrackerCompat() {
    }

    public static float getXVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getXVelocity(pointerId);
    }

    public static float getYVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getYVelocity(pointerId);
    }
}
