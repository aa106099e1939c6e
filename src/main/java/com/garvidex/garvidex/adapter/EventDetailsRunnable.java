package com.garvidex.garvidex.adapter;

/**
 * Runnable that rebuilds the details of the adapter's current cursor row; the returned array is
 * discarded.
 */
public  final class EventDetailsRunnable implements Runnable {
    public final CalendarEventsAdapter adapter;

    public EventDetailsRunnable(CalendarEventsAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public final void run() {
        CalendarEventsAdapter.getEventDetails(this.adapter);
    }
}
