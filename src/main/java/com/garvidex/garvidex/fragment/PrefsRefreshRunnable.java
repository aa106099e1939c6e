/*
 * Wraps CalendarEventsFragment.startLoadingDialog in a Runnable so the call can be posted and run
 * later.
 */
package com.garvidex.garvidex.fragment;

public final class PrefsRefreshRunnable implements Runnable {

    public final CalendarEventsFragment prefsFragment;

    public PrefsRefreshRunnable(CalendarEventsFragment prefsFragment) {
        this.prefsFragment = prefsFragment;
    }

    @Override
    public final void run() {
        this.prefsFragment.startLoadingDialog();
    }
}
