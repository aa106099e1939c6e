/*
 * Touch listener the manager puts on a shown bar's views; every touch is passed to
 * SnackManager.onTouch, which dismisses the bar and returns false.
 */
package com.garvidex.garvidex.g;

import android.view.MotionEvent;
import android.view.View;

public final class SnackTouchListener implements View.OnTouchListener {
    public final SnackManager manager;

    public SnackTouchListener(SnackManager manager) {
        this.manager = manager;
    }

    @Override public final boolean onTouch(View view, MotionEvent motionEvent) {
        return manager.onTouch(view, motionEvent);
    }
}
