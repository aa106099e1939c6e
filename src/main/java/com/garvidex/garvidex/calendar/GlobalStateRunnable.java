package com.garvidex.garvidex.calendar;

import android.content.Context;

/**
 * Wraps {@link CalendarEvent2#runEvent(Context, CalendarEvent2)} within a runnable
 *
 */
public final class GlobalStateRunnable implements Runnable {

    /**
     * Both fields are final and set once, so the runnable always runs the event it was built with.
     */
    public final Context context;
    public final CalendarEvent2 owner;

    public GlobalStateRunnable(Context context, CalendarEvent2 owner) {
        this.context = context;
        this.owner = owner;
    }

    @Override
    public void run() {

        // Runs on whatever thread executes this runnable; nothing here switches thread.
        CalendarEvent2.runEvent(context, owner);

    }
}
