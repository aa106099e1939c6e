package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.CalendarContract;

import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.service.ServiceEventsHandler;

/**
 * On a system calendar change, syncs the local calendar data and then restarts ServiceEventsHandler
 * so it sees the synced events.
 */
public class BroadcastProviderChanged extends BroadcastReceiver {

    /**
     * The application the receiver is registered on at run time: from Android 8 on the manifest
     * entry no longer gets this broadcast.
     */
    private static Context registeredOn;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The local sync is enqueued before the service restart, so the restart follows a queued
        // sync.
        ServiceCalendarEventsHandler.enqueueWork(context, ServiceCalendarEventsHandler.createIntent(context));
        ServiceEventsHandler.startService(context);

    }

    /**
     * Registers the receiver for the calendar provider's changes on the application, once.
     */
    public static void register(Context context) {
        Context application = context.getApplicationContext();
        // The check compares the application context itself. It is kept in a static field, so it
        // registers once per process, and a new process registers again. A second registration
        // would deliver every calendar change twice.
        if (registeredOn == application) {
            return;
        }
        registeredOn = application;
        BroadcastProviderChanged receiver = new BroadcastProviderChanged();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
        filter.addDataScheme("content");
        filter.addDataAuthority(CalendarContract.AUTHORITY, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a receiver registered at run time must say whether it is exported.
            // The calendar provider is another app, so the receiver has to be exported to get its
            // broadcasts.
            application.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter);
        }
    }

    /**
     * Syncs the calendar events and schedules their next alarms.
     */
    public static void scheduleNext(Context context) {
        ServiceCalendarEventsHandler.enqueueWork(context, ServiceCalendarEventsHandler.createUpdateAlarmsIntent(context));
    }

    /**
     * Hands a change of the app's data to the receiver, as a calendar change is.
     */
    public static void notifyChanged(Context context) {
        // The intent is explicit and has no action. onReceive never reads the action, so it does
        // the same sync and restart as a calendar change.
        context.sendBroadcast(new Intent(context, BroadcastProviderChanged.class));
    }
}
