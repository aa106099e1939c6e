/*
 * Wraps an adapter so its event-details lookup can run as a Runnable.
 */
package com.garvidex.garvidex.adapter;

public  final class EventDetailsRunnable implements Runnable {
    public final EligibleEventsAdapter adapter;

    public EventDetailsRunnable(EligibleEventsAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public final void run() {
        // Delegates to the adapter's static method.
        EligibleEventsAdapter.getEventDetails(this.adapter);
    }
}
