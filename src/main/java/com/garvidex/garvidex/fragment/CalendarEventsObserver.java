/*
 * Stateless singleton callback: every calendar-events notification from the service handler is
 * passed, with its Context, to the static CalendarFragment.rescheduleCalendarEvents.
 */
package com.garvidex.garvidex.fragment;

import android.content.Context;

import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;

public final class CalendarEventsObserver implements ServiceCalendarEventsHandler.CalendarEventsCallback {

    public static final CalendarEventsObserver INSTANCE = new CalendarEventsObserver();

    private CalendarEventsObserver() {
    }

    @Override
    public final void onCalendarEvents(Context context) {
        CalendarFragment.rescheduleCalendarEvents(context);
    }
}
