package com.garvidex.garvidex.utility;

import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * Easing along the cubic Bezier curve from (0, 0) to (1, 1) with the two given control points.
 */
public class CubicBezierInterpolator implements Interpolator {

    private final Interpolator curve;

    public CubicBezierInterpolator(final float x1, final float y1, final float x2, final float y2) {
        // Example: (0.25f, 0.1f, 0.25f, 1f) gives the well-known CSS "ease" curve.
        curve = PathInterpolatorCompat.create(x1, y1, x2, y2);
    }

    @Override
    public float getInterpolation(final float input) {
        // Input runs from 0 to 1, the animation's elapsed fraction.
        return curve.getInterpolation(input);
    }
}
