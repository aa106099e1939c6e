/*
 * Defers FollowedCalendarEvent.runEvent for one stored event and Context until run is called, so
 * an executor or thread can perform it later.
 */
package com.garvidex.garvidex.calendar;

import android.content.Context;

/**
 * Wraps {@link FollowedCalendarEvent#runEvent(Context, FollowedCalendarEvent)} within a runnable
 *
 */
public final class RunEventRunnable implements Runnable {

    public final Context context;
    public final FollowedCalendarEvent event;

    public RunEventRunnable(Context context, FollowedCalendarEvent event) {
        this.context = context;
        this.event = event;
    }

    @Override
    public void run() {

        // Uses the event object as it stands when run executes, not a snapshot taken at
        // construction.
        FollowedCalendarEvent.runEvent(context, event);

    }
}
