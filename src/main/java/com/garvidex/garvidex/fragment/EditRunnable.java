package com.garvidex.garvidex.fragment;

/**
 * Runnable that calls onEventsLoaded on the fragment when it runs.
 */
public final class EditRunnable implements Runnable {

    public final CalendarEventsFragment fragment;

    public EditRunnable(CalendarEventsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.onEventsLoaded();
    }
}
