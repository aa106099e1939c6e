/*
 * Schedules and cancels three kinds of alarm through AlarmManager: a one-shot quick-run stop
 * broadcast at a wall-clock time, a service start one second ahead on the elapsed-time clock, and
 * a repeating widget-check broadcast. Each alarm is identified by a PendingIntent built from the
 * same component, action, category and request code. Scheduling and cancelling must therefore
 * rebuild matching intents. The cancel methods look the PendingIntent up with FLAG_NO_CREATE and
 * do nothing when none exists.
 */
package com.garvidex.garvidex.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.widget.WidgetRoundService;

public final class AlarmScheduler {

    public static void cancelQuickRunAlarm(final Context context) {
        Intent intent = new Intent(context, BroadcastAlarmsHandler.class)
                .setAction("ACTION_STOP_ALLARME_AVVIO_RAPIDO")
                .addCategory("CATEGORY_STOP_AVVIO_RAPIDO");
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so calling this with
        // no quick-run alarm set does nothing. Intent matching ignores flags, so the
        // FLAG_ACTIVITY_NEW_TASK added by scheduleQuickRunAlarm does not stop this lookup from
        // finding it.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 14387, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            // Cancelling the PendingIntent itself, not just the alarm, makes later FLAG_NO_CREATE
            // lookups return null.
            pendingIntent.cancel();
            AppLogger.logInfo(context, "Allarme", "Cancella allarme avvio rapido");
        }
    }

    public static void setAlarm(Context context, long triggerTime, PendingIntent alarmIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // On the newer path setExactAndAllowWhileIdle lets the alarm fire while the device is
        // idle. Otherwise setExact is used. Both take triggerTime as wall-clock milliseconds
        // because of RTC_WAKEUP.
        if (AppUtils.isMarshmallowOrLater())
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
        else
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
    }

    public static void scheduleStartService(Context context, Class service, PendingIntent serviceIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A caller may pass its own PendingIntent. With null, one is built for the given service
        // class, and FLAG_UPDATE_CURRENT reuses any existing one with that request code.
        if (serviceIntent == null) {
            Intent intent = new Intent(context, service);
            serviceIntent = PendingIntent.getService(context, 49723, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // The elapsed-realtime clock is unaffected by wall-clock changes, so the service starts
        // about 1000 ms from now. A SecurityException or NullPointerException from AlarmManager is
        // logged and not rethrown.
        try {
            if (AppUtils.isMarshmallowOrLater())
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 1000, serviceIntent);
            else
                alarmManager.setExact(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 1000, serviceIntent);
        } catch (SecurityException | NullPointerException e) {
            AppLogger.logError(context, "Allarme", "setAlarmStartServiceElapsedRealtime()", e, true);
        }
    }

    public static void scheduleQuickRunAlarm(long stopTime, final Context context) {
        Intent intent = new Intent(context, BroadcastAlarmsHandler.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("ACTION_STOP_ALLARME_AVVIO_RAPIDO");
        intent.addCategory("CATEGORY_STOP_AVVIO_RAPIDO");
        AppLogger.logInfo(context,
                "Allarme",
                "Setta stop allarme avvio rapido: "
                        + DateUtils.formatDateTime(context,
                        stopTime,
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));

        // Uses the same request code, action and category as cancelQuickRunAlarm, so that method
        // can find and cancel this alarm. FLAG_UPDATE_CURRENT replaces an earlier pending stop,
        // and setAlarm then sets the new time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 14387, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        setAlarm(context, stopTime, pendingIntent);
    }

    public static void registerCheckWidgetAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This lookup must run before the FLAG_UPDATE_CURRENT call below. That call creates the
        // PendingIntent, and if it came first this check would never return null and the alarm
        // would never be registered.
        final PendingIntent pendingIntentNoCreate = PendingIntent.getBroadcast(context, 58736,
                new Intent(context, WidgetRoundService.BroadcastChangeTimeReceiver.class)
                        .setAction("garvidex.intent.action.ACTION_CHECK_WIDGET"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 58736,
                new Intent(context, WidgetRoundService.BroadcastChangeTimeReceiver.class)
                        .setAction("garvidex.intent.action.ACTION_CHECK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // registra l'allarme solo se non è già presente
        if (am != null && pendingIntentNoCreate == null) {
            // The first trigger, 60,000 ms after the epoch on the RTC clock, is already in the
            // past, so AlarmManager delivers it at once. After that it repeats every 60,000 ms.
            am.setRepeating(AlarmManager.RTC_WAKEUP, 60 * 1000L, 60 * 1000L, pendingIntent);
            AppLogger.logInfo(context, "Allarme", "Registra Check Widget Repeating Alarm");
        }
    }

    public static void cancelCheckWidgetAlarm(Context context) {
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 58736,
                new Intent(context, WidgetRoundService.BroadcastChangeTimeReceiver.class)
                        .setAction("garvidex.intent.action.ACTION_CHECK_WIDGET"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            // Cancelling the PendingIntent clears it for FLAG_NO_CREATE, so a later
            // registerCheckWidgetAlarm call registers the repeating alarm again.
            pendingIntent.cancel();
            AppLogger.logInfo(context, "Allarme", "Cancella Check Widget Repeat Alarm");
        }
    }

}
