package com.garvidex.garvidex.calendar;

import android.content.Context;

/**
 * Wraps {@link FollowedCalendarEvent#runEvent(Context, FollowedCalendarEvent)} within a runnable
 *
 */
public final class GlobalStateRunnable implements Runnable {

    /**
     * Both fields are final and set once, so the runnable always runs the event it was built with.
     */
    public final Context context;
    public final FollowedCalendarEvent owner;

    public GlobalStateRunnable(Context context, FollowedCalendarEvent owner) {
        this.context = context;
        this.owner = owner;
    }

    @Override
    public void run() {

        // Runs on whatever thread executes this runnable; nothing here switches thread.
        FollowedCalendarEvent.runEvent(context, owner);

    }
}
