/*
 * Adapts the calendar service's callback to a fragment: each onCalendarEvents call is forwarded,
 * with its Context, to the held fragment's onEventsChanged.
 */
package com.garvidex.garvidex.fragment;

import android.content.Context;

import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;

public final class CalendarEventsListener implements ServiceCalendarEventsHandler.CalendarEventsCallback {
    public final CalendarEventsFragment fragment;

    public CalendarEventsListener(CalendarEventsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCalendarEvents(Context ctx) {
        fragment.onEventsChanged(ctx);
    }
}
