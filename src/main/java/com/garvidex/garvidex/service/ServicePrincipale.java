/*
 * Each start command reads the active scheduled and calendar events from the app's content
 * provider. If any apply, it arms a wakeup alarm for the start of the next minute that starts
 * ServiceHandleEvents. Depending on whether AppSettings reports a scheduled or calendar event in
 * progress, it then either registers the call/SMS and ringer-mode receivers on their own handler
 * threads, or unregisters them, quits those threads and stops itself. AppSettings' listener flag
 * is the state shared between runs: it records that receivers are registered so that teardown
 * happens once. START_STICKY and onTaskRemoved bring the service back after it is killed.
 */
package com.garvidex.garvidex.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.garvidex.garvidex.BroadCast.BroadcastChiamateInArrivo;
import com.garvidex.garvidex.BroadCast.RingerChangeReceiver;
import com.garvidex.garvidex.provider.EventUris;
import com.garvidex.garvidex.settings.AppSettings;

import java.util.Calendar;

public class ServicePrincipale extends Service {

    /**
     * Both receivers are built once in onCreate and the same instances are registered and
     * unregistered on every later start.
     */
    private BroadcastReceiver callReceiver = null;
    RingerChangeReceiver ringerReceiver;

    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;

    /* thread su cui girano i receiver, creati una sola volta finche' restano registrati */
    private HandlerThread chiamate_in_arrivo;
    private HandlerThread audio_change;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        // onCreate runs on the main thread, so this raises that thread's priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so a new alarm replaces the previous one rather than adding another.
        alarmIntent = PendingIntent.getService(getApplicationContext(), 5642, new Intent(getApplicationContext(), ServiceHandleEvents.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        callReceiver = new BroadcastChiamateInArrivo();
        ringerReceiver = new RingerChangeReceiver();

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Cursor eventi_programmati;
        Cursor eventi_calendario;
        // Initialised before any AppSettings read below.
        AppSettings.init(getApplicationContext());
        Log.i("Garvidex", "Start ServicePrincipale");

        /* Selezione gli eventi Calendario che sono marcati come attivi */
        eventi_calendario = getContentResolver().query(EventUris.CALENDAR_EVENTS_URI, null, "attivato = 1", null, null);

        /* Selezione gli eventi programmati che sono marcati come attivi */
        eventi_programmati = getContentResolver().query(EventUris.SCHEDULED_EVENTS_URI, null, "attivato = 1", null, null);

        // Active scheduled events are enough on their own; active calendar events count only when
        // the calendar setting is enabled.
        if ((eventi_programmati != null && eventi_programmati.getCount() > 0) || (eventi_calendario != null && eventi_calendario.getCount() > 0 && AppSettings.isCalendarEnabled())) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, 1);
            // Rounds to the next whole minute: 10:15:42.300 plus one minute is 10:16:42.300, and
            // zeroing seconds and milliseconds gives 10:16:00.000.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Log.i("Garvidex", "ServicePrincipale AlarmManager Set");

            // From KitKat, plain set may be delivered inexactly, so setExact is used above KitKat.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

            Cursor actions_cursor = getContentResolver().query(EventUris.ACTIONS_URI, null, "attivato=1", null, null);
            Cursor calendari_db = getContentResolver().query(EventUris.CALENDARS_URI, null, "attivato=1", null, null);

            Log.i("Garvidex", "ServicePrincipale Evento Programma: " + AppSettings.isScheduledEventActive());
            Log.i("Garvidex", "ServicePrincipale Evento Calendario: " + AppSettings.isCalendarEventActive());

            if (AppSettings.isScheduledEventActive() || AppSettings.isCalendarEventActive()) {

                // Recorded so the teardown branches know the receivers are registered.
                AppSettings.setListenerActive(true);
                IntentFilter filtroChiamateInArrivo = new IntentFilter();
                filtroChiamateInArrivo.addAction("android.intent.action.PHONE_STATE");
                filtroChiamateInArrivo.addAction("android.provider.Telephony.SMS_RECEIVED");
                filtroChiamateInArrivo.setPriority(1000);

                // The thread is created only once and reused until quitHandlerThreads clears it.
                // getLooper waits until the thread's looper is ready.
                if (chiamate_in_arrivo == null) {
                    chiamate_in_arrivo = new HandlerThread("ThreadChiamateInArrivo");
                    chiamate_in_arrivo.setPriority(10);
                    chiamate_in_arrivo.start();
                }
                Looper chiamate_in_arrivo_Looper = chiamate_in_arrivo.getLooper();
                Handler callThread = new Handler(chiamate_in_arrivo_Looper);
                try {
                    registerReceiver(callReceiver, filtroChiamateInArrivo, null, callThread);
                } catch (Exception e) {
                }

                IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
                filter.setPriority(-1000);
                if (audio_change == null) {
                    audio_change = new HandlerThread("ThreadRingerChange");
                    audio_change.setPriority(Thread.MIN_PRIORITY);
                    audio_change.start();
                }
                Looper audio_change_Looper = audio_change.getLooper();
                Handler audioChangehandler = new Handler(audio_change_Looper);

                try {
                    registerReceiver(ringerReceiver, filter, null, audioChangehandler);
                } catch (Exception e) {
                }
                Log.i("Garvidex", "ServicePrincipale Riabilita Listener");
            } else {
                /*Disattivo i servizi di chiamate in arrivo se nessun evento risulta in corso */

                if (AppSettings.isListenerActive()) {
                    try {
                        Log.i("Garvidex", "ServicePrincipale Disabilita Listener");

                        AppSettings.setListenerActive(false);

                        try {
                            unregisterReceiver(callReceiver);
                            unregisterReceiver(ringerReceiver);
                        } catch (Exception e) {
                            //already unregistered
                        }
                        // The threads are quit only after their receivers are unregistered, so no
                        // broadcast is dispatched to a stopped looper.
                        quitHandlerThreads();

                        // Stopping the service leaves the alarm armed. The alarm targets
                        // ServiceHandleEvents, not this service.
                        stopSelf();

                        Log.i("Garvidex", "ServicePrincipale Stop ServicePrincipale");
                    } catch (Exception e) {
                        //already unregistered
                    }
                }
            }

            if (actions_cursor != null) {
                actions_cursor.close();
            }
            if (calendari_db != null) {
                calendari_db.close();
            }
        } else {

            /*Disattivo concretamente l'alarm manager se gli eventi Calendario risultano tutti disattivati */

            if (!AppSettings.isCalendarEnabled()) {
                // This cancels the alarm because it matches the same PendingIntent (same component
                // and request code) created in onCreate.
                alarmManager.cancel(alarmIntent);
                Log.i("Garvidex", "AlarmManager cancel");

                /*Disattivo i servizi di chiamate in arrivo se gli eventi presenti risultano tutti disattivati */
                if (AppSettings.isListenerActive()) {
                    try {
                        Log.i("Garvidex", "ServicePrincipale Disabilita Listener");

                        AppSettings.setListenerActive(false);

                        unregisterReceiver(callReceiver);
                        unregisterReceiver(ringerReceiver);
                        quitHandlerThreads();

                        Log.i("Garvidex", "ServicePrincipale Stop ServicePrincipale");


                        stopSelf();
                    } catch (Exception e) {
                        //already unregistered
                    }
                }
            }
        }

        // The event cursors are closed on every path before returning.
        if (eventi_programmati != null) {
            eventi_programmati.close();
        }
        if (eventi_calendario != null) {
            eventi_calendario.close();
        }

        // If the process is killed, the system recreates the service and calls onStartCommand
        // again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }

    /* chiude i thread dei receiver appena deregistrati */
    private void quitHandlerThreads() {
        // quitSafely lets messages that are already due finish. The fields are then nulled because
        // a quit HandlerThread cannot be restarted, so the next registration creates new threads.
        if (chiamate_in_arrivo != null) chiamate_in_arrivo.quitSafely();
        if (audio_change != null) audio_change.quitSafely();
        chiamate_in_arrivo = null;
        audio_change = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("Garvidex", "ServicePrincipale onTaskRemoved");
        super.onTaskRemoved(rootIntent);

        // Restarting the service here runs onStartCommand again, which re-evaluates the events and
        // re-arms the alarm.
        startService(new Intent(getApplicationContext(), ServicePrincipale.class));
    }

}
