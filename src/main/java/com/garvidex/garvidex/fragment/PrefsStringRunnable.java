/*
 * Captures a Worker and a string so that showMessage can be called later with that string, once
 * the Runnable is posted.
 */
package com.garvidex.garvidex.fragment;

public final class PrefsStringRunnable implements Runnable {

    public final CalendarEventsFragment.Worker worker;
    public final String value;

    public PrefsStringRunnable(CalendarEventsFragment.Worker worker, String value) {
        this.worker = worker;
        this.value = value;
    }

    @Override
    public final void run() {
        this.worker.showMessage(this.value);
    }
}
