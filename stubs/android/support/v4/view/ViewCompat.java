/*
 * Stand-in for the Android support library (com.android.support:support-v4 26.0.2), which is not
 * served here; the served slidinguppanel 3.4.0 library calls it. Small working replacement: only
 * the members slidinguppanel calls, done with the platform classes they wrapped.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    protected ViewCompat() {
    }

    public static boolean canScrollHorizontally(View view, int direction) {
        return view.canScrollHorizontally(direction);
    }

    public static boolean canScrollVertically(View view, int direction) {
        return view.canScrollVertically(direction);
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }

    public static void setTranslationY(View view, float value) {
        view.setTranslationY(value);
    }
}
