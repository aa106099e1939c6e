/*
 * Keeps a notification listener bound so the app can switch the device's interruption filter, and
 * can hide missed-call notifications while a profile or followed calendar event runs. Other code
 * calls broadcastFilterMode, which saves the mode in a static field and sends a local broadcast.
 * The InterruptionFilterReceiver registered in onBind applies that mode through
 * requestInterruptionFilter, but only while the listener is connected and access is granted.
 * onListenerConnected and onListenerDisconnected keep the static instance and the connected flag
 * in step, and a disconnect asks for a rebind on Nougat or later. onUnbind unregisters the
 * receiver, so requests sent while unbound reach no receiver.
 */
package com.garvidex.garvidex.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;

public class ServiceNotificationListener extends NotificationListenerService {
    public static boolean staticFlag = false;

    /**
     * Set in onListenerConnected and cleared in onListenerDisconnected, so callers get null
     * whenever the listener is not connected.
     */
    public static ServiceNotificationListener instance = null;

    /**
     * Read by the receiver, so a request that arrives after a disconnect but before onUnbind is
     * logged and skipped instead of being applied.
     */
    private boolean connected;
    private InterruptionFilterReceiver receiver;
    // Ultima modalità richiesta, usata quando l'intent non ne indica una
    private static int savedFilterMode;

    public ServiceNotificationListener() {

    }

    public static ServiceNotificationListener getInstance() {
        return instance;
    }

    /**
     * Saves the mode before sending so that a later broadcast without the extra, read as -1, falls
     * back to this value. Delivery stays inside this process and reaches the receiver only while
     * the service is bound.
     */
    public static void broadcastFilterMode(Context context, int filterMode) {
        savedFilterMode = filterMode;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.garvidex.garvidex.SET_INTERRUZIONI").putExtra("modalita_filtro", filterMode));
    }

    /**
     * From API 27 the system NotificationManager answers for this component directly; older
     * versions check whether this package is among the enabled listener packages.
     */
    public static boolean isListenerAccessGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ComponentName cn = new ComponentName(context, ServiceNotificationListener.class);
            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notifManager.isNotificationListenerAccessGranted(cn);
        }

        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /**
     * Each call makes both content resolver lookups, even when the first one already finds a
     * running profile.
     */
    public static boolean isEventRunning(Context context) {
        Profile runningProfile = Profile.getRunningProfile(context.getContentResolver());

        FollowedCalendarEvent runningEvent = FollowedCalendarEvent.getRunningEvent(context.getContentResolver());

        // True while a profile or a calendar event runs.
        return runningProfile != null || runningEvent != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.logInfo(this, "ServiceNotificListner", "onBind");
        ServiceEventsHandler.scheduleRestart(this);
        // On Nougat or later, binding cancels the notification with id 57879, and onUnbind shows
        // an interruptions notification on the same versions.
        if (AppUtils.isNougatOrLater())
            ((NotificationManager)getApplicationContext().getSystemService(
                    NOTIFICATION_SERVICE)).cancel(57879);
        try {
            // Unregisters a receiver left over from an earlier bind first, so repeated binds never
            // leave two receivers that each apply the same request.
            if (receiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = new InterruptionFilterReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.garvidex.garvidex.SET_INTERRUZIONI");
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            // A registration failure is only logged and the bind still succeeds, but filter
            // requests then reach no receiver.
            AppLogger.logInfo(this, "ServiceNotificListner", e.getMessage());
        }
        return super.onBind(intent);
    }

    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
        AppLogger.logInfo(this, "ServiceNotificListner", "On Interruption Filter Changed: -> " + interruptionFilter);
        if(AppUtils.isLollipopOrLater()) {
            // The intent carries no filter value, so receivers of this global broadcast must read
            // the current filter themselves.
            Intent localIntent = new Intent("com.garvidex.garvidex.INTERRUPTION_FILTER_CHANGED");
            sendBroadcast(localIntent);
        }
    }

    @Override
    public void onListenerConnected() {
        instance = this;
        connected = true;
        super.onListenerConnected();
    }

    @Override
    public void onListenerDisconnected() {
        // Cleared before the rebind request, so getInstance returns null until onListenerConnected
        // runs again.
        instance = null;
        connected = false;
        AppLogger.logInfo(this, "ServiceNotificListner", "onListenerDisconnected: requestRebind");
        // Ask the system to bind the listener again
        if (AppUtils.isNougatOrLater()) {
            requestRebind(new ComponentName(this,
                ServiceNotificationListener.class));
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        // Any exception from the preference lookup or the running-event lookups is logged, so a
        // posted notification cannot crash the listener.
        try {
            // Hide the missed-call notification posted by
            // package: com.android.server.telecom
            // tag: MissedCallNotifierImpl
            if (AppPreferences.isMissedCallBlockEnabled(this) &&
                    sbn.getPackageName().equals("com.android.server.telecom") &&
                    sbn.getTag() != null && sbn.getTag().equals("MissedCallNotifierImpl") &&
                    ServiceNotificationListener.isEventRunning(this)) {
                // The checks run in order: the null-tag test keeps equals from failing on untagged
                // notifications, and the event lookup runs last, so its queries happen only for a
                // matching missed-call notification.
                cancelNotification(sbn.getKey());
            }
        } catch (Exception e) {
            AppLogger.logError(this, "ServiceNotificListner", "onNotificationPosted()", e, true);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Only this app's event notification (Profile.NOTIFICATION_ID) counts, and only while an event is active, so
        // removals outside an event leave the removed flag unchanged.
        if (sbn != null && sbn.getPackageName().contains("com.garvidex.garvidex") && (sbn.getId() == Profile.NOTIFICATION_ID)) {
            if (AppPreferences.isOptionZu99(this) || AppPreferences.isOptionZu19(this)) {
                AppPreferences.setOptionZu09(false, this);
                AppLogger.logInfo(this, "ServiceNotificListner", "Event notification in progress removed");
            }
        }
        if (AppUtils.isLollipopOrLater()) super.onNotificationRemoved(sbn);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logInfo(this, "ServiceNotificListner", "onStartCommand()");
        // START_REDELIVER_INTENT asks the system to deliver the last intent again if the process
        // is killed after a start. The method does nothing else with the intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLogger.logInfo(this, "ServiceNotificListner", "onUnbind");
        if (AppUtils.isNougatOrLater()) {
            NotificationHelper.showInterruptionsNotification(getApplicationContext());
        }
        // Setting receiver to null after unregistering lets the next onBind skip its own
        // unregister step.
        if (receiver!=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * As an inner class it reads the service's connected flag and calls requestInterruptionFilter
     * on the enclosing bound instance.
     */
    class InterruptionFilterReceiver extends BroadcastReceiver {
        public InterruptionFilterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isListenerAccessGranted(context) && connected) {
                AppLogger.logInfo(context, "RequestInterruptionFilterBroadcast", "onReceive() -> value requested: -> " + intent.getIntExtra("modalita_filtro", -1));
                int modalita_filtro = intent.getIntExtra("modalita_filtro", -1);

                // Example: broadcastFilterMode(ctx, 2) followed by an intent without the extra
                // gives getIntExtra -1, so the saved 2 is used. If nothing was ever broadcast, the
                // static field holds its default of 0.
                if (modalita_filtro == -1) {
                    AppLogger.logInfo(context, "RequestInterruptionFilterBroadcast", "Errore interruzione == -1");
                    modalita_filtro = savedFilterMode;
                }

                try {
                    // Any exception from the request is logged here, so the receiver stays
                    // registered and later requests are still handled.
                    requestInterruptionFilter(modalita_filtro);
                } catch (Exception e) {
                    AppLogger.logError(context, "RequestInterruptionFilterBroadcast", "onReceive: request interruption filter error", e, true);
                }
            } else {
                AppLogger.logInfo(context, "RequestInterruptionFilterBroadcast", "onReceive errore: servizio non connesso");
            }
        }
    }
}
