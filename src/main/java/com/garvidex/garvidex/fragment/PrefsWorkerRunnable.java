/*
 * Wraps a call to the Worker's refresh in a Runnable so it can be posted and run later.
 */
package com.garvidex.garvidex.fragment;

public final class PrefsWorkerRunnable implements Runnable {

    public final CalendarEventsFragment.Worker worker;

    public PrefsWorkerRunnable(CalendarEventsFragment.Worker worker) {
        this.worker = worker;
    }

    @Override
    public final void run() {
        this.worker.refresh();
    }
}
