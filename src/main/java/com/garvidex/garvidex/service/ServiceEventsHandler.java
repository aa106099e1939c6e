/*
 * Runs a long-lived Android service together with static helpers that start and stop three kinds
 * of silencing: scheduled profiles, followed calendar events, and a quick start from the widget
 * that can be open-ended or timed. Each start changes the ringer (quick start can also switch
 * radios off), records a flag in AppPreferences and rebuilds MainApplication.whiteList from a
 * content provider on a background task; each stop restores the ringer and clears that list. A
 * calendar event that starts while a profile or another event runs is queued in
 * suspendedCalendarIds and resumed later, and the queue is written to a file when the service dies
 * without being cancelled. While alive, the service holds receivers for ringer changes and
 * incoming calls and turns call screening on, and its destruction or task removal schedules a
 * broadcast that re-checks and reapplies whatever is still marked running.
 */
package com.garvidex.garvidex.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Process;
import android.os.Vibrator;

import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.broadCast.BroadcastChiamateInArrivo;
import com.garvidex.garvidex.broadCast.BroadcastEventiSistema;
import com.garvidex.garvidex.broadCast.RingerModeReceiver;
import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.exceptions.AppException;
import com.garvidex.garvidex.job.CheckScheduledEventsJob;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.ContactsLookup;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.ServiceUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Il Service che si occupa della gestione degli eventi timer, calendario , posizione
 */
public class ServiceEventsHandler extends Service
{

    //Lista utilizzata per i calendari sospesi
    public static LinkedList<Long> suspendedCalendarIds = new LinkedList<>();

    /**
     * Picks the table that createWhiteList reads: PROGRAMMA reads the running profile's
     * exceptions, CALENDARIO reads the running calendar event's exceptions, and
     * WIDGET_E_AVVIO_RAPIDO reads the widget whitelist with no row filter.
     */
    public enum StartSource
    {
        PROGRAMMA, CALENDARIO, WIDGET_E_AVVIO_RAPIDO
    }

    /**
     * Quando setto questa variabile a true, il service onDestroy() non schedulerà l'avvio del service stesso
     */
    private boolean avvioCancellato = false;
    /**
     * Set at the end of onCreate and cleared in onDestroy and onTaskRemoved. The static helpers
     * use it to reach the live service, so after onTaskRemoved they treat the service as gone even
     * if it is still running.
     */
    private static ServiceEventsHandler instance;

    /**
     * Both receivers are created in onCreate and are registered or unregistered only through the
     * four methods below.
     */
    private BroadcastChiamateInArrivo callReceiver = null;
    private RingerModeReceiver ringerReceiver = null;

    public ServiceEventsHandler()
    {
        super();
    }

    /**
     * Returns the static field as it is, so the result is null whenever no instance has been
     * published.
     */
    public static ServiceEventsHandler getInstance()
    {
        if (instance != null)
            return instance;
        else
            return null;
    }

    /**
     * Does nothing when no live instance exists; otherwise it unregisters the ringer receiver on
     * that instance, and enableRingerListener registers it again.
     */
    public static void disableRingerListener()
    {
        ServiceEventsHandler serv = ServiceEventsHandler.getInstance();
        if (serv == null) return;

        serv.unregisterRingerReceiver();
    }

    public static void enableRingerListener()
    {
        ServiceEventsHandler serv = ServiceEventsHandler.getInstance();
        if (serv == null) return;

        serv.registerRingerReceiver();
    }

    /**
     * On Oreo or later with OptionPp1 on, the service is started as a foreground service. onCreate
     * calls startForeground under the same preference, which keeps the promise the platform
     * requires after startForegroundService.
     */
    public static void startService(Context context)
    {
        if (AppUtils.isOreoOrLater() && AppPreferences.isOptionPp1(context))
            context.startForegroundService(new Intent(context, ServiceEventsHandler.class));
        else
            context.startService(new Intent(context, ServiceEventsHandler.class));
    }

    /**
     * Sets avvioCancellato before stopping, so onDestroy neither saves the suspended list nor
     * schedules a restart. With OptionA25 on, onDestroy clears the list instead. When no instance
     * is published, the flag cannot be set.
     */
    public static void stopService(Context context)
    {
        ServiceEventsHandler serv = ServiceEventsHandler.getInstance();
        if (serv != null)
            serv.avvioCancellato = true;
        context.stopService(new Intent(context, ServiceEventsHandler.class));
    }

    /**
     * Turns the reference object into the intent's data Uri, built from a Profile or
     * FollowedCalendarEvent id. Any other object, null included, leaves the data null. Only the
     * profile-event action is examined later in onStartCommand.
     */
    public static void startEventService(Context context, String azione, Object oggettoRiferimento)
    {
        Uri dataProfilo = null;

        if (oggettoRiferimento instanceof Profile)
            dataProfilo = Profile.getContentUri(((Profile) oggettoRiferimento).getId());
        else if (oggettoRiferimento instanceof FollowedCalendarEvent)
            dataProfilo = FollowedCalendarEvent.getContentUri(((FollowedCalendarEvent) oggettoRiferimento).getId());


        if (AppUtils.isOreoOrLater() && AppPreferences.isOptionPp1(context))
            context.startForegroundService(new Intent(context, ServiceEventsHandler.class).setAction(azione).setData(dataProfilo));
        else
            context.startService(new Intent(context, ServiceEventsHandler.class).setAction(azione).setData(dataProfilo));
    }

    /**
     * Request code 2569 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent
     * instead of adding more. FLAG_IMMUTABLE is required for PendingIntents on recent Android
     * versions. AlarmScheduler decides when the restart broadcast fires.
     */
    public static void scheduleRestart(Context context)
    {
        Intent intent = new Intent(context, BroadcastRiavviaControlloEventi.class);
        PendingIntent scheduleIntent = PendingIntent.getBroadcast(context, 2569, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmScheduler.scheduleStartService(context, null, scheduleIntent);
    }

    /**
     * Compares every running service's class name with this class. Any exception, such as a
     * missing ActivityManager, is logged and reported as not running.
     */
    public static boolean isServiceRunning(Context context)
    {
        try
        {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ServiceEventsHandler.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception err)
        {
            AppLogger.logError(context, "ServiceHAndleEvents", "isServiceRunning()", err, true);
        }
        return false;
    }

    /**
     * apply must not be null, because it is unboxed. On apply, the ringer mode is chosen by
     * OptionA45, radios are switched off as their options allow, and the duration in minutes and
     * the computed end time are stored. Notification 3487 is posted when OptionA1278 is on, C01 is
     * set, and the widget whitelist is rebuilt. Any Android7NotAllowedDNDException from the ringer
     * change propagates to the caller before anything else is done.
     */
    public static void toggleQuickStart(Context context, Boolean apply, int durataSpegnimentoTimedQuickStart) throws Android7NotAllowedDNDException
    {
        NotificationManager nManager = null;


        if (apply)
        {

            if (AppPreferences.isOptionA45(context))
                ServiceUtils.setRingerMode(context, true, true);
            else
                ServiceUtils.setRingerMode(context, false, true);

            if (AppPreferences.isOptionA46(context))
                ServiceUtils.toggleWifi(context, false);
            if (AppPreferences.isOptionA47(context))
                ServiceUtils.toggleBluetooth(context, false);

            if (AppPreferences.isOptionA0656(context))
                ServiceUtils.toggleMobileData(context, false);

            Vibrator vi = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
            vi.vibrate(500);
            // Durata 0 = illimitato: nessun allarme di stop
            AppPreferences.setOptionAb42(durataSpegnimentoTimedQuickStart, context);
            // The end time is now plus minutes times 60000, computed as a long so large durations
            // do not overflow int. For example, 30 minutes stores now + 1,800,000 ms.
            AppPreferences.setOptionAb43(System.currentTimeMillis() + durataSpegnimentoTimedQuickStart * 60000L, context);
            if (durataSpegnimentoTimedQuickStart > 0)
                AlarmScheduler.scheduleQuickRunAlarm(AppPreferences.getOptionAb43(context), context);
            // Notification id 3487 is the one cancelNotifications removes while C01 is set.
            if (AppPreferences.isOptionA1278(context))
            {
                nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.notify(3487, NotificationHelper.buildQuickStartNotification(context));
            }
            // C01 marks the open-ended quick start as running. cancelNotifications reads it when a
            // profile or calendar event takes over.
            AppPreferences.setOptionC01(true, context);
            createWhiteList(context,StartSource.WIDGET_E_AVVIO_RAPIDO);

        } else
        {
            //Elimino la schedulazione, tolgo la notifica e cancello la lista

            ServiceUtils.restoreRingMode(context);
            // Each radio is switched back on under the same option that switched it off, read
            // again now, so changing an option while quick start runs changes what is restored.
            if (AppPreferences.isOptionA46(context))
                ServiceUtils.toggleWifi(context, true);
            if (AppPreferences.isOptionA47(context))
                ServiceUtils.toggleBluetooth(context, true);

            if (AppPreferences.isOptionA0656(context))
                ServiceUtils.toggleMobileData(context, true);

            // Unlike the timed variant, this stop path leaves the stored duration (OptionAb42)
            // unchanged.
            AppPreferences.setOptionC01(false, context);
            NotificationHelper.stopQuickStart(context);
            ActivityMain.refreshUi();
            clearWhiteList();

        }
    }

    /**
     * Timed variant keyed on Ce01 instead of C01. The ringer and radios are changed only when Ce01
     * is not yet set, so calling it again while it runs (for example from setTimer) only
     * reschedules the timer and rebuilds the whitelist. Stopping restores everything
     * unconditionally and zeroes the stored duration.
     */
    public static void toggleTimedQuickStart(Context context, Boolean apply, long durataSpegnimentoTimedQuickStart) throws Android7NotAllowedDNDException
    {

        if (apply)
        {
            //solo quando non ero in stato quickStart, applico ringer
            if (!AppPreferences.getOptionCe01(context))
            {
                if (AppPreferences.isOptionA45(context))
                    ServiceUtils.setRingerMode(context, true, true);
                else
                    ServiceUtils.setRingerMode(context, false, true);
                if (AppPreferences.isOptionA46(context))
                    ServiceUtils.toggleWifi(context, false);
                if (AppPreferences.isOptionA47(context))
                    ServiceUtils.toggleBluetooth(context, false);
                if (AppPreferences.isOptionA0656(context))
                    ServiceUtils.toggleMobileData(context, false);
            }

            // Runs on every apply, even when already running, so a second call replaces the
            // timer's length instead of adding to it.
            NotificationHelper.scheduleTimedQuickStart(context, durataSpegnimentoTimedQuickStart);

            // Set only after the changes above, so the guard sees false only on the first apply.
            AppPreferences.setOptionCe01(true, context);

            createWhiteList(context, StartSource.WIDGET_E_AVVIO_RAPIDO);

        } else
        {

            // The ringer is restored without checking Ce01, so cancelling when no timed quick
            // start runs still restores the saved ringer mode.
            ServiceUtils.restoreRingMode(context);
            if (AppPreferences.isOptionA46(context))
                ServiceUtils.toggleWifi(context, true);
            if (AppPreferences.isOptionA47(context))
                ServiceUtils.toggleBluetooth(context, true);
            if (AppPreferences.isOptionA0656(context))
                ServiceUtils.toggleMobileData(context, true);

            NotificationHelper.stopQuickStart(context);
            AppPreferences.setOptionCe01(false, context);
            //Se spengo una timed quickStart, azzero anche il valore della durata salvato
            AppPreferences.setOptionAb42(0, context);
            clearWhiteList();
        }
    }

    /**
     * Timer del widget rotondo: avvia (o allunga) l'avvio rapido a tempo; 0 minuti = illimitato.
     */
    public static boolean setTimer(Context context, long minuti)
    {
        // Returns false only when Android7NotAllowedDNDException is thrown by
        // toggleTimedQuickStart. In that case the service is not started; any other exception
        // propagates.
        try
        {
            toggleTimedQuickStart(context, true, minuti);
            // This action has no branch in onStartCommand, so the call only makes sure the service
            // is running.
            startEventService(context, "com.garvidex.garvidex.intent.action.start.from.widget", null);
            return true;
        } catch (Android7NotAllowedDNDException e)
        {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "setTimer() -> " + e.getMessage());
            return false;
        }
    }

    /**
     * The service is stopped even when the quick start could not be undone. Because stopService
     * sets avvioCancellato, no restart follows.
     */
    public static void cancelTimer(Context context)
    {
        try
        {
            toggleTimedQuickStart(context, false, 0);
        } catch (Android7NotAllowedDNDException e)
        {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "cancelTimer() -> " + e.getMessage());
        }
        stopService(context);
    }

    /**
     * Ferma l'avvio rapido in corso come fa il suo allarme di stop.
     */
    public static void stopEvents(Context context)
    {
        // An explicit broadcast to BroadcastAlarmsHandler with the stop category, handled in the
        // same way as the alarm that ends a timed quick start.
        context.sendBroadcast(new Intent(context, BroadcastAlarmsHandler.class).addCategory("CATEGORY_STOP_AVVIO_RAPIDO"));
    }

    /**
     * Returns true only when the profile really took over or released the ringer. When a calendar
     * event is running, only the profile's running flag in the database changes and false is
     * returned. On stop, false is also returned when a suspended calendar event is resumed.
     */
    public static boolean toggleProfile(Context context, boolean start, Profile profiloTemp, boolean doDatabaseUpdate, boolean isSilent) throws AppException
    {
        boolean changed = false;

        if (start)
        {
            profiloTemp.resetState(false);
            // Calendar events take precedence: the profile is marked running but gets no
            // notification, ringer change or whitelist, and the running event keeps control.
            if (FollowedCalendarEvent.isOtherEventRunning(context.getContentResolver(), -1))
            {
                profiloTemp.setRunning(context.getContentResolver(), true);
                return changed;
            }
            // Ends any quick-start state first, so its notification and stop alarm cannot later
            // undo the profile's ringer.
            cancelNotifications(context);

            AppLogger.logInfo(context, "ServiceHAndleEvents", "Start Profilo: " + profiloTemp);
            if (AppPreferences.isOptionA1278(context))
                profiloTemp.showNotification(context, false, isSilent);
            // OptionZu99 is the flag checkEnabledEvents reads to decide whether a running profile
            // must be checked again.
            AppPreferences.setOptionZu99(true, context);
            changed = true;

            // Marked running before createWhiteList, because the PROGRAMMA branch looks the
            // profile up through Profile.getRunningProfile and builds no list when that returns
            // null.
            profiloTemp.setRunning(context.getContentResolver(), true);
            ActivityMain.refreshUi();
            profiloTemp.applyRinger(context, true);
            createWhiteList(context,StartSource.PROGRAMMA);

        } else
        {

            // While a calendar event runs, stopping the profile only clears its running flag and
            // leaves the event's ringer and whitelist in place.
            if (FollowedCalendarEvent.isOtherEventRunning(context.getContentResolver(), -1))
            {
                AppLogger.logInfo(context, "ServiceHAndleEvents", "Altri eventi calendario in esecuzione, return.");
                profiloTemp.setRunning(context.getContentResolver(), false);
                return changed;
            }

            AppLogger.logInfo(context, "ServiceHAndleEvents", "Stop profilo: " + profiloTemp);
            changed = true;
            AppPreferences.setOptionZu99(false, context);
            Profile.cancelNotification(context);
            // When doDatabaseUpdate is false, the profile keeps its running flag in the database;
            // only this stop path honours the parameter.
            if (doDatabaseUpdate)
                profiloTemp.setRunning(context.getContentResolver(), false);
            ActivityMain.refreshUi();

            profiloTemp.restoreRinger(context);
            clearWhiteList();
            //Controllo se c'è qualche evento sospeso
            if (restoreSuspendedEvent(context))
                changed = false;

        }
        return changed;
    }

    /**
     * On start, the scheduled flag is cleared, and the event is queued instead of applied when a
     * profile or another event is running. On stop, a queued event is only removed from the queue.
     * A running event clears its state; then either the running profile is rescheduled or the head
     * of the queue is resumed, and the ringer is restored and the whitelist cleared. Returns false
     * whenever another profile or event ends up in charge.
     */
    public static boolean toggleCalendarEvent(Context context, FollowedCalendarEvent eventoCorrente, boolean start, boolean doDatabaseUpdate) throws AppException
    {
        boolean changed = true;

        if (start)
        {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "Start evento calendario: " + eventoCorrente);
            // Cleared even when the event is then suspended; restoreSuspendedEvent sets it back to
            // true when it resumes the event.
            eventoCorrente.setScheduled(context.getContentResolver(), false);

            /*
             * Controllo se c'è già attivo un profilo o un evento e in caso sospendo l'esecuzione dell'evento corrente
             */
            if (Profile.getRunningProfile(context.getContentResolver()) != null || FollowedCalendarEvent.isOtherEventRunning(context.getContentResolver(), eventoCorrente.getId()))
            {
                // Appended at the tail, while restoreSuspendedEvent takes from the head, so
                // suspended events resume in the order they arrived. An id suspended twice appears
                // twice.
                suspendedCalendarIds.add(eventoCorrente.getId());
                AppLogger.logInfo(context, "ServiceHAndleEvents", String.format("Evento calendario con id = %s sospeso", eventoCorrente.getId()));
                return false;
            }
            cancelNotifications(context);

            // OptionZu19 must be true before createWhiteList(CALENDARIO) runs, because that branch
            // builds nothing while the flag is off.
            AppPreferences.setOptionZu19(true, context);
            eventoCorrente.setRunning(context.getContentResolver(), true);
            if (AppPreferences.isOptionA1278(context))
                eventoCorrente.showNotification(context, false, doDatabaseUpdate);
            ActivityMain.refreshUi();
            FollowedCalendarEvent.applyRinger(context, true);
            createWhiteList(context, StartSource.CALENDARIO);

        } else
        {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "Stop evento calendario: " + eventoCorrente);
            //Se l'evento da fermare è fra quelli sospesi, lo tolgo dalla lista e non faccio altro
            if (suspendedCalendarIds != null && !suspendedCalendarIds.isEmpty())
            {
                // Removing by index inside the for-each is possible only because the method
                // returns at once, before the iterator can detect the change. For example, with
                // [7, 12] and event 12 stopping, i is 1, the list becomes [7], and false is
                // returned.
                int i = 0;
                for (long val : suspendedCalendarIds)
                {
                    if (val == eventoCorrente.getId())
                    {
                        suspendedCalendarIds.remove(i);// rimuovo l'evento dalla lista
                        return false;
                    }
                    i++;
                }
            }
            eventoCorrente.setRunning(context.getContentResolver(), false);
            eventoCorrente.clearReferences(context); // Cancello i riferimenti al calendario
            changed = true;
            AppPreferences.setOptionZu19(false, context);
            // When a profile is still marked running, the profile regains control through its own
            // schedule and the suspended queue is left untouched for now.
            Profile profilo = Profile.getRunningProfile(context.getContentResolver());
            if (profilo != null)
            {
                changed = false;
                profilo.schedule(context);
            } else
            {
                //Controllo se c'è qualche evento sospeso
                if (restoreSuspendedEvent(context))
                    changed = false;
            }

            // Reached on every stop path that did not return early, including those that hand over
            // to a profile or a resumed event.
            ActivityMain.refreshUi();
            FollowedCalendarEvent.restoreRinger(context);
            clearWhiteList();
        }

        return changed;
    }

    /**
     * Takes exactly one id from the head of the queue. If that event still exists, it is marked
     * scheduled, its schedule is started and true is returned. If the lookup returns null, the id
     * is dropped and false is returned, and the rest stays queued. For example, with [5, 9] and
     * event 5 deleted, the queue becomes [9] and nothing starts.
     */
    private static boolean restoreSuspendedEvent(Context context)
    {
        if (suspendedCalendarIds != null && !suspendedCalendarIds.isEmpty())
        {
            long suspendedEventId = suspendedCalendarIds.pollFirst();
            FollowedCalendarEvent savedEvent = FollowedCalendarEvent.getById(context.getContentResolver(), suspendedEventId);
            if (savedEvent != null)
            {
                //Sposto l'evento salvato fra gli attivi e lo schedulo
                AppLogger.logInfo(context, "ServiceHAndleEvents", String.format("Evento calendario con id = %s viene ripristinato e avviato dallo stato sospeso", savedEvent.getId()));
                savedEvent.setScheduled(context.getContentResolver(), true);
                savedEvent.schedule(context);
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the shared list in place, so every holder of the same list sees it empty. The log
     * call passes getInstance(), which may be null.
     */
    public static void clearWhiteList()
    {
        try
        {
            // MainApplication.whiteList may be null, for example after onDestroy. The resulting exception is
            // swallowed, so clearing is a no-op in that case.
            MainApplication.whiteList.clear();
            AppLogger.logInfo(ServiceEventsHandler.getInstance(), "ServiceHAndleEvents", "clearArrayWhiteList() -> Cancellazione lista");
        } catch (Exception e)
        {
        }
    }

    /**
     * Builds a SQL selection for the chosen source and starts a WhiteListTask that reads the rows
     * off the main thread. For profile id 42, the selection is _idEvento='42' or
     * _idEvento='tutti'. No task starts when the running profile or running event cannot be found.
     */
    public static void createWhiteList(Context context, StartSource source)
    {
        String where = null;

        // Any previous list is dropped before a new one is built. The new list only appears when
        // WhiteListTask finishes, so for a short time MainApplication.whiteList is empty or null.
        if (MainApplication.whiteList != null && MainApplication.whiteList.size() > 0)
        {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "createArrayWhiteList() -> Lista non vuota!!!");
            clearWhiteList();
        }

        AppLogger.logInfo(context, "ServiceHAndleEvents", "createArrayWhiteList() -> Avvio creazione lista");
        Profile pTemp;
        switch (source)
        {

            case PROGRAMMA:
                pTemp = Profile.getRunningProfile(context.getContentResolver());
                if (pTemp != null)
                {
                    where = String.format("%s='%s' or %s='tutti'", "_idEvento", pTemp.getId(), "_idEvento");
                    new WhiteListTask(context, where, ProviderUris.EXCEPTIONS_URI).execute();
                }
                break;

            case CALENDARIO:
                if (AppPreferences.isOptionZu19(context))
                {
                    FollowedCalendarEvent aTemp = FollowedCalendarEvent.getRunningEvent(context.getContentResolver());
                    if (aTemp != null)
                    {
                        where = String.format("%s='%s' or %s='tutti'", "_idEventoCalendario", aTemp.getId(), "_idEventoCalendario");
                        new WhiteListTask(context, where, ProviderUris.CALENDAR_EXCEPTIONS_URI).execute();
                    }
                }

                break;

            case WIDGET_E_AVVIO_RAPIDO:
                // The selection stays null here, so every row of the widget whitelist is read.
                new WhiteListTask(context, where, ProviderUris.WIDGET_WHITELIST_URI).execute();
                break;
        }
    }

    /**
     * The branches are exclusive: when C01 is set, Ce01 is not looked at in the same call. Each
     * branch clears its flag, cancels its notification (3487 or 10101) and cancels the quick-run
     * alarm.
     */
    public static void cancelNotifications(Context context)
    {
        if (AppPreferences.getOptionC01(context))
        {
            AppPreferences.setOptionC01(false, context);
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(3487);
            AlarmScheduler.cancelQuickRunAlarm(context);
        } else if (AppPreferences.getOptionCe01(context))
        {
            AppPreferences.setOptionCe01(false, context);
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(10101);
            AlarmScheduler.cancelQuickRunAlarm(context);
        }
    }

    /**
     * Registration failures are swallowed, and the log line is written whether or not registration
     * succeeded.
     */
    public void registerRingerReceiver()
    {
        try
        {
            registerReceiver(ringerReceiver, RingerModeReceiver.createIntentFilter());
        } catch (Exception err)
        {
        }
        AppLogger.logInfo(this, "ServiceHAndleEvents", "Abilita Listener Ringer mode change");
    }

    public void registerCallReceiver()
    {
        try
        {
            registerReceiver(callReceiver, BroadcastChiamateInArrivo.createIntentFilter());
        } catch (Exception err)
        {
        }
        AppLogger.logInfo(this, "ServiceHAndleEvents", "Abilita Listener Chiamate");
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * and it is swallowed here. A call after disableRingerListener, as onDestroy makes, therefore
     * does nothing, and only a successful unregister is logged.
     */
    public void unregisterRingerReceiver()
    {
        try
        {
            unregisterReceiver(ringerReceiver);
            AppLogger.logInfo(this, "ServiceHAndleEvents", "Disabilita Listener Ringer mode change");
        } catch (Exception err)
        {
        }
    }

    public void unregisterCallReceiver()
    {
        try
        {
            unregisterReceiver(callReceiver);
            AppLogger.logInfo(this, "ServiceHAndleEvents", "Disabilita Listener Chiamate");
        } catch (Exception err)
        {
        }
    }

    /**
     * Returning null means clients cannot bind; the service is used only by starting it.
     */
    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    /**
     * Publishes the instance and registers the receivers only after the foreground notification,
     * the permission check, the job scheduling and the receiver creation are done, so the static
     * helpers never reach a half-built service.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();


        if (AppPreferences.isOptionPp1(getApplicationContext()))
        {
            // Called under the same OptionPp1 condition that made the starters use
            // startForegroundService, with notification id 1248.
            startForeground(1248, NotificationHelper.buildForegroundNotification(getApplicationContext()));
        }


        AppLogger.logInfo(this, "ServiceHAndleEvents", "Avvio Servizio(onCreate)");

        checkEssentialPermissions();
        CheckScheduledEventsJob.scheduleJob(this);

        // Affects the calling thread, which is the main thread here because onCreate runs on it.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        callReceiver = new BroadcastChiamateInArrivo();
        ringerReceiver = new RingerModeReceiver();

        // Only flips ServiceCallScreening's static flag; the platform binds that service on its
        // own, and it screens calls only while the flag is set.
        if (AppUtils.isOreoOrLater() && ServiceCallScreening.isEnabled(this))
            ServiceCallScreening.register(this);


        instance = this;

        registerRingerReceiver();
        registerCallReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Ripristino la lista degli eventi calendario sospesi salvata alla chiusura del service
        if (intent.getFlags() == 4)
        {
            // Reloads the list only under OptionA25, the same preference onDestroy checks before
            // saving it.
            if (AppPreferences.isOptionA25(this))
                deserializeList(this);
        }

        // For the profile-event action, a missing, disabled or non-current profile only stops the
        // location service; this service keeps running.
        if (intent.getAction() != null && intent.getAction().equals("com.garvidex.garvidex.intent.action.start.from.profile.event"))
        {
            Profile tempProfile = null;
            if (intent.getData() != null)
                tempProfile = Profile.getProfileByUri(getContentResolver(), intent.getData());

            if (tempProfile == null || !tempProfile.isEnabled() || !tempProfile.isCurrent(true))
            {
                AppLogger.logInfo(this, "ServiceHAndleEvents", "onStartCommand() -> profilo nullo o disattivato, stopSelf()");
                ServiceLocationHandler.stopLocationService(this);
            }
        }
        // ritorno con START_REDELIVER_INTENT, in modo che se il service viene ucciso, al riavvio venga riconsegnato l'intent
        return START_REDELIVER_INTENT;
    }


    /**
     * Unlike onDestroy, this always schedules a restart, without checking avvioCancellato. It also
     * sets OptionP456 and clears the instance while the service may still be alive.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        AppLogger.logInfo(this, "ServiceHAndleEvents", "onTaskRemoved");
        instance = null;
        AppPreferences.setOptionP456(this, true);
        scheduleRestart(this);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A cancelled stop clears the suspended list under OptionA25. Any other destruction saves the
     * list under OptionA25 and schedules a restart. In both cases the receivers are removed, the
     * screening flag is cleared, the foreground state is dropped and the whitelist reference is
     * nulled.
     */
    @Override
    public void onDestroy()
    {
        AppLogger.logInfo(this, "ServiceHAndleEvents", "onDestroy()");
        instance = null;

        if (avvioCancellato && AppPreferences.isOptionA25(this))
        {
            AppLogger.logInfo(this, "ServiceHAndleEvents", "onDestroy() -> Cancellazione lista eventi calendari sospesi");
            suspendedCalendarIds.clear();
        }


        if (!avvioCancellato)
        {
            if (AppPreferences.isOptionA25(this))
                serializeList(this);
        }

        unregisterRingerReceiver();
        unregisterCallReceiver();

        if (AppUtils.isOreoOrLater())
            ServiceCallScreening.unregister(this);

        stopForeground(true);

        MainApplication.whiteList = null;
        if (!avvioCancellato)
            scheduleRestart(this);

        super.onDestroy();
    }


    /**
     * Serializzo la lista degli eventi calendario sospesi, così da poterla ripristinare
     * se il sistema uccide il service.
     *
     * @param appContext
     */
    public static void serializeList(Context appContext)
    {
        // Writes the whole LinkedList<Long> with Java serialization to SerializedList.dat in the
        // app's data directory, replacing earlier content. Failures to open, write or close are
        // each logged and otherwise ignored, and the completion message is logged in every case.
        ObjectOutputStream outStream = null;
        try
        {

            outStream = new ObjectOutputStream(new FileOutputStream(appContext.getApplicationInfo().dataDir + "/SerializedList.dat"));
        } catch (Exception err)
        {
            AppLogger.logInfo(appContext, "ServiceHAndleEvents", "Serialize list error");
        }

        if (outStream != null)
        {
            try
            {
                outStream.writeObject(suspendedCalendarIds);
            } catch (Exception err)
            {
                AppLogger.logInfo(appContext, "ServiceHAndleEvents", "Write serialize list error");
            }
        }
        if (outStream != null)
        {
            try
            {
                outStream.close();
            } catch (IOException e)
            {
                AppLogger.logInfo(appContext, "ServiceHAndleEvents", "Close Serialize list error");
            }
        }

        AppLogger.logInfo(appContext, "ServiceHAndleEvents", "Serializzazione lista completata.");
    }

    /**
     * Ripristino la lista degli eventi calendario sospesi salvata da serializeList().
     *
     * @param appContext
     */
    public static void deserializeList(Context appContext)
    {
        // When the file cannot be opened, for example because it was never written, the failure is
        // logged and the current list is kept.
        ObjectInputStream inputStream = null;
        try
        {
            inputStream = new ObjectInputStream(new FileInputStream(appContext.getApplicationInfo().dataDir + "/SerializedList.dat"));
        } catch (Exception errs)
        {
            AppLogger.logInfo(appContext, "ServiceHAndleEvents", "deserializeList()");
        }

        if (inputStream != null)
        {
            try
            {
                // An unchecked cast. The field is replaced by a new list object rather than
                // filled, so references taken earlier keep the old list.
                suspendedCalendarIds = (LinkedList<Long>) inputStream.readObject();
            } catch (Exception err)
            {
                AppLogger.logInfo(appContext, "ServiceHAndleEvents", "deserializeList()");
            }
            try
            {
                inputStream.close();
            } catch (IOException e)
            {
            }
        }

        AppLogger.logInfo(appContext, "ServiceHAndleEvents", "Deserializzazione lista completata.");
    }

    /**
     * Works only from Marshmallow on. If phone-state or contacts permission is missing, all
     * profiles are disabled when any are active. Otherwise those two are granted, so the second
     * test can only trigger on a missing calendar permission; it then disables calendar events and
     * OptionA25. Either way the location service is stopped and a permission notification is
     * shown.
     */
    private void checkEssentialPermissions()
    {
        if (AppUtils.isMarshmallowOrLater())
        {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED ||
                    checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
            {
                if (Profile.hasActiveProfiles(getContentResolver()))
                {
                    Profile.disableAll(this);//Se ho profili attivi coi permessi tolti li disabilito
                    ServiceLocationHandler.stopLocationService(this);
                    AppLogger.logInfo(this, "ServiceHAndleEvents", "Permessi essenziali disabilitati, stop service!!!");
                    NotificationHelper.showNotificationPermissionNotification(this);
                }
            } else
            {
                if ((checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_DENIED) ||
                        (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) ||
                        (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED))
                {
                    if (AppPreferences.isOptionA25(this))
                    {
                        FollowedCalendarEvent.disableAll(this);
                        AppPreferences.setOptionA25(false, this);
                        ServiceLocationHandler.stopLocationService(this);
                        AppLogger.logInfo(this, "ServiceHAndleEvents", "Permessi essenziali disabilitati, stop service!!!");
                        NotificationHelper.showNotificationPermissionNotification(this);
                    }
                }
            }
        }
    }

    /**
     * Target of scheduleRestart's alarm. It re-runs checkEnabledEvents and only prints an
     * AppException.
     */
    public static class BroadcastRiavviaControlloEventi extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, Intent intent)
        {
            AppLogger.logInfo(context, "ServiceHAndleEvents", "BroadcastRiavviaControlloEventi -> onReceive()");
            try
            {
                checkEnabledEvents(context);
            } catch (AppException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs three checks in order: the running profile under OptionZu99, location-bound profiles
     * that are not running, and the running calendar event under OptionZu19. When neither flag is
     * set, it asks BroadcastEventiSistema for a full event check two seconds later.
     */
    private static void checkEnabledEvents(Context context) throws AppException
    {
        AppLogger.logInfo(context, "ServiceHAndleEvents", "checkingEventiAbilitati()");
        boolean isServiceOn = isServiceRunning(context);
        Profile profilo;
        FollowedCalendarEvent eventoCorrente;

        if (AppPreferences.isOptionZu99(context))
        {
            profilo = Profile.getRunningProfile(context.getContentResolver());
            if (profilo != null)
            {
                AppLogger.logInfo(context, "ServiceHAndleEvents", "Controllo profilo in esecuzione");
                AppLogger.logInfo(context, "ServiceHAndleEvents", "isServizioAvviato(): " + isServiceOn);
                AppLogger.logInfo(context, "ServiceHAndleEvents", "isRingerModeNormal(): " + ServiceUtils.isRingerNormal(context));


                // Reapplies the profile only when the service is down or the ringer is back to
                // normal. With the service up and the ringer already changed, nothing is redone.
                // The ringer is restored before it is applied again, so the new apply starts from
                // the saved state.
                if (!isServiceOn || ServiceUtils.isRingerNormal(context))
                {
                    // Riavvio il servizio se non è in esecuzione e riapplico il profilo in esecuzione
                    if (!isServiceOn)
                    {
                        AppLogger.logInfo(context, "ServiceHAndleEvents", "Servizio principale giu, riavvio in corso ...");
                        AlarmScheduler.scheduleStartService(context, ServiceEventsHandler.class, null);
                    }

                    //Check della notifica
                    if (AppPreferences.isOptionA1278(context) && !AppPreferences.isOptionZu09(context))
                    {
                        AppLogger.logInfo(context, "ServiceHAndleEvents", "Notifica non presente, riavvio notifica servizio in esecuzione");
                        profilo.showNotification(context, false, false);
                    }
                    profilo.restoreRinger(context);
                    profilo.applyRinger(context, true);
                    createWhiteList(context,StartSource.PROGRAMMA);
                    profilo.schedule(context);
                }
            }
        }
        /*
         * Controllo i profili attivi con una posizione legata e, se serve, riavvio il service location
         */
        List<Profile> listaProfili = Profile.getProfiles(context.getContentResolver(), true);
        // Each PendingIntent carries the profile id as its action, so intents for different
        // profiles stay distinct under request code 1452. FLAG_CANCEL_CURRENT replaces only an
        // earlier one for the same profile.
        if (listaProfili != null)
        {
            for (Profile tempProfile : listaProfili)
            {
                if (tempProfile.hasPlace() && !tempProfile.isRunning())
                {
                    if (!ServiceLocationHandler.isServiceRunning(context) || !ServiceLocationHandler.containsPosition(context, tempProfile))
                    {
                        AppLogger.logInfo(context, "ServiceHAndleEvents", "Profilo con posizione attivato e corrente(dovrebbe essere eseguito) ma servizio location non in esecuzione, oppure la posizione legata al profilo,non è presente nella lista gestita dal service location -> Riavvio service location");
                        Intent serviceLocationIntent = new Intent(context, ServiceLocationHandler.class);
                        serviceLocationIntent.setAction(String.valueOf(tempProfile.getId()));

                        AlarmScheduler.scheduleStartService(context, null, PendingIntent.getService(context, 1452, serviceLocationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    }
                }
            }
        }
        /*
         * Controllo se c'è un evento calendario in esecuzione
         */
        if (AppPreferences.isOptionZu19(context))
        {
            eventoCorrente = FollowedCalendarEvent.getRunningEvent(context.getContentResolver());
            if (eventoCorrente != null)
            {
                AppLogger.logInfo(context, "ServiceHAndleEvents", "Controllo evento calendario in esecuzione");
                // Same rule as for profiles. Here the whitelist is rebuilt before the ringer; the
                // CALENDARIO branch works because OptionZu19 is already known to be true inside
                // this block.
                if (!isServiceOn || ServiceUtils.isRingerNormal(context))
                {
                    if (!isServiceOn)
                    {
                        AppLogger.logInfo(context, "ServiceHAndleEvents", "Servizio principale giu, riavvio in corso ...");
                        AlarmScheduler.scheduleStartService(context, ServiceEventsHandler.class, null);
                    }
                    if (AppPreferences.isOptionA1278(context) && !AppPreferences.isOptionZu09(context))
                    {
                        AppLogger.logInfo(context, "ServiceHAndleEvents", "Notifica non presente, riavvio notifica servizio in esecuzione");
                        eventoCorrente.showNotification(context, false, false);
                    }

                    createWhiteList(context,StartSource.CALENDARIO);
                    FollowedCalendarEvent.restoreRinger(context);
                    FollowedCalendarEvent.applyRinger(context, true);
                    eventoCorrente.schedule(context);
                }
            }
        }
        /*
         * Se non c'è nessun profilo né evento calendario in esecuzione, richiedo un nuovo controllo degli eventi dopo 2 secondi
         */
        if (!AppPreferences.isOptionZu99(context) && !AppPreferences.isOptionZu19(context))
        {
            // Creates a new Timer, with its own thread, on each call, and fires a single broadcast
            // after 2000 ms.
            Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    Intent mIntent = new Intent(context, BroadcastEventiSistema.class).setAction(BroadcastEventiSistema.ACTION_CHECK_EVENTI);
                    context.sendBroadcast(mIntent);
                }
            }, 2 * 1000L);
        }
    }

    /**
     * Holds the context through a WeakReference. It reads and resolves numbers in doInBackground,
     * then publishes the result on the main thread in onPostExecute.
     */
    private static class WhiteListTask extends AsyncTask<Void, Void, ArrayList<String>>
    {
        final WeakReference<Context> contextRef;
        final Uri uri;
        final String where;

        WhiteListTask(Context context, String where, Uri uri)
        {
            this.contextRef = new WeakReference<>(context);
            this.uri = uri;
            this.where = where;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params)
        {

            Cursor cursore;
            long contactId = 0;
            ArrayList<String> whiteListTemp = new ArrayList<>();

            cursore = contextRef.get().getContentResolver().query(uri, null, where, null, null);
            if (cursore != null)
            {
                while (cursore.moveToNext())
                {
                    try
                    {
                        // Only rows whose attivato column equals 1 contribute numbers.
                        if (cursore.getInt(cursore.getColumnIndex("attivato")) == 1)
                        {
                            String _idContatto = cursore.getString(cursore.getColumnIndex("_idContatto"));
                            String numeroContatto = cursore.getString(cursore.getColumnIndex("numeroContatto"));
                            String idGruppoStr = cursore.getString(cursore.getColumnIndex("_idGruppo"));

                            // Numbers added from earlier rows stay in the list next to "allCalls".
                            if (idGruppoStr != null && idGruppoStr.equals("allCalls"))
                            {
                                whiteListTemp.add("allCalls");
                                // Tutte le chiamate sono permesse, non serve leggere altre righe
                                break;
                            } else
                            {
                                // Adds numbers only when the stored contact id still has numbers.
                                // It then looks the contact up again by the stored numeroContatto
                                // and adds every number of the contact found.
                                if (_idContatto != null)
                                {
                                    if (new ContactsLookup(contextRef.get()).getContactNumbers(_idContatto).size() > 0)
                                    {
                                        contactId = new ContactsLookup(contextRef.get()).getContactId(numeroContatto);

                                        ArrayList<ContactsLookup.ContactEntry> ex = new ContactsLookup(contextRef.get()).getContactNumbers(String.valueOf(contactId));

                                        // A number that no longer resolves to a contact with
                                        // numbers is skipped, as in the group branch below.
                                        if (ex.size() == 0)
                                        {
                                            continue;
                                        }

                                        for (ContactsLookup.ContactEntry aEx : ex)
                                            whiteListTemp.add(aEx.number);
                                    }
                                } else
                                {
                                    // Used when the row has no contact id. Long.valueOf throws
                                    // NumberFormatException for a null or non-numeric group id,
                                    // which aborts the whole task through the catch below.
                                    ArrayList<ContactsLookup.GroupInfo> gruppi = new ContactsLookup(contextRef.get()).getGroupContacts(Long.valueOf(idGruppoStr));
                                    for (ContactsLookup.GroupInfo item : gruppi)
                                    {
                                        contactId = item.contactId;

                                        ArrayList<ContactsLookup.ContactEntry> ex = new ContactsLookup(contextRef.get()).getContactNumbers(String.valueOf(contactId));
                                        if (ex.size() == 0)
                                            continue;

                                        for (ContactsLookup.ContactEntry aEx : ex) whiteListTemp.add(aEx.number);
                                    }
                                }
                            }
                        }

                    } catch (Exception err)
                    {
                        // One failing row discards the whole list: the cursor is closed and null
                        // is returned, so onPostExecute leaves MainApplication.whiteList as
                        // createWhiteList left it.
                        AppLogger.logError(contextRef.get(), "ServiceHAndleEvents", "ValorizzaArrayWhiteList -> doInBackground() -> Errore bloccante!!", err, true);
                        cursore.close();
                        return null;
                    }
                }
                cursore.close();
            }
            // An empty result becomes null, so a whitelist with no numbers is handled like a
            // failure and nothing is published.
            return (whiteListTemp.size() > 0) ? whiteListTemp : null;
        }


        @Override
        protected void onPostExecute(ArrayList<String> risultato)
        {
            if (risultato != null)
            {
                AppLogger.logInfo(contextRef.get(), "ServiceHAndleEvents", "ValorizzaArrayWhiteList -> onPostExecute() -> Lista creata con successo,numero elementi: " + risultato.size());
                // Publishes a new list object, replacing the reference instead of filling the old
                // list.
                MainApplication.whiteList = new ArrayList<>(risultato);
            } else
                AppLogger.logInfo(contextRef.get(), "ServiceHAndleEvents", "ValorizzaArrayWhiteList -> onPostExecute() -> Lista == Null!!!");

        }
    }
}
