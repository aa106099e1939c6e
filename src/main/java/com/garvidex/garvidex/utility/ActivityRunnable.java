/*
 * Wraps a BaseActivity in a Runnable whose run() calls that activity's refresh(), so a refresh can
 * be posted as a task.
 */
package com.garvidex.garvidex.utility;

import com.garvidex.garvidex.activity.BaseActivity;

public final class ActivityRunnable implements Runnable {
    public final BaseActivity activity;

    public ActivityRunnable(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.refresh();
    }
}
