package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.utility.AppLogger;

/**
 * Receives the system events after which the alarms may be gone or wrong (boot, app update, clock
 * or time zone change) and the app's own "check the events" request
 * (ACTION_CHECK_EVENTI, from ServiceEventsHandler and CheckScheduledEventsJob): every switched-on
 * profile that is not running gets its alarms again (a run in course starts at once), a running
 * one whose window is over is stopped, and the calendar events' alarms are brought up to date.
 */
public class BroadcastEventiSistema extends BroadcastReceiver {

    public static final String ACTION_CHECK_EVENTI = "garvidex.intent.action.ACTION_CHECK_EVENTI";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logInfo(context, "BroadcastEventiSistema", "onReceive() -> " + intent.getAction());
        checkScheduledEvents(context);
    }

    /**
     * The profiles fetched with true are the switched-on ones. The calendar alarms are updated
     * after them, even when the list is empty.
     */
    public static void checkScheduledEvents(Context context) {
        for (Profile profilo : Profile.getProfiles(context.getContentResolver(), true)) {
            if (!profilo.isRunning()) {
                profilo.schedule(context);
            } else if (!profilo.isCurrent(true)) {
                context.sendBroadcast(new Intent(context, BroadcastAlarmsHandler.class)
                        .setAction(Profile.STOP_CATEGORY + "@" + profilo.getId()));
            }
        }
        ServiceCalendarEventsHandler.enqueueWork(context, ServiceCalendarEventsHandler.createUpdateAlarmsIntent(context));
    }
}
