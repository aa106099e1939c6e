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

import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.broadCast.BroadcastChiamateInArrivo;
import com.garvidex.garvidex.broadCast.BroadcastEventiSistema;
import com.garvidex.garvidex.broadCast.RingerModeReceiver;
import com.garvidex.garvidex.classiDiUtilita.AlarmScheduler;
import com.garvidex.garvidex.classiDiUtilita.AppLogger;
import com.garvidex.garvidex.classiDiUtilita.ContactLookup;
import com.garvidex.garvidex.classiDiUtilita.DateUtils;
import com.garvidex.garvidex.classiDiUtilita.DeviceStateUtils;
import com.garvidex.garvidex.classiDiUtilita.DialogHelper;
import com.garvidex.garvidex.database.CalendarUris;
import com.garvidex.garvidex.exceptions.AppException;
import com.garvidex.garvidex.provider.AlarmRecord;
import com.garvidex.garvidex.provider.Profile;
import com.garvidex.garvidex.settings.AppSettings;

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
public class ServiceHandleEvents extends Service
{

    //Lista utilizzata per i calendari sospesi
    public static LinkedList<Long> suspendedCalendarIds = new LinkedList<>();

    // Lista utilizzata per i contatti e gruppi con permesso alle chiamate(nella white list, anche se modalità silenziosa oppure vibrazione e telefonta in DND )
    public static ArrayList<String> arrayWhiteList;

    public enum StartSource
    {
        PROGRAMMA, CALENDARIO, WIDGET_E_AVVIO_RAPIDO
    }

    /**
     * Quando setto questa variabile a true, il service onDestroy() non schedulerà l'avvio del service stesso
     */
    private boolean avvioCancellato = false;
    private static ServiceHandleEvents instance;

    private BroadcastChiamateInArrivo callReceiver = null;
    private RingerModeReceiver ringerReceiver = null;

    public ServiceHandleEvents()
    {
        super();
    }

    public static ServiceHandleEvents getInstance()
    {
        if (instance != null)
            return instance;
        else
            return null;
    }

    public static void disableRingerListener()
    {
        ServiceHandleEvents serv = ServiceHandleEvents.getInstance();
        if (serv == null) return;

        serv.unregisterRingerReceiver();
    }

    public static void enableRingerListener()
    {
        ServiceHandleEvents serv = ServiceHandleEvents.getInstance();
        if (serv == null) return;

        serv.registerRingerReceiver();
    }

    public static void startService(Context context)
    {
        // On Oreo and later with the foreground option on, startForegroundService is used.
        // onCreate then calls startForeground under the same setting.
        if (DateUtils.isOreoOrLater() && AppSettings.isForegroundServiceEnabled(context))
            context.startForegroundService(new Intent(context, ServiceHandleEvents.class));
        else
            context.startService(new Intent(context, ServiceHandleEvents.class));
    }

    public static void stopService(Context context)
    {
        ServiceHandleEvents serv = ServiceHandleEvents.getInstance();
        if (serv != null)
            serv.avvioCancellato = true;
        context.stopService(new Intent(context, ServiceHandleEvents.class));
    }

    public static void startEventService(Context context, String azione, Object oggettoRiferimento)
    {
        Uri dataProfilo = null;

        if (oggettoRiferimento instanceof Profile)
            dataProfilo = Profile.getContentUri(((Profile) oggettoRiferimento).getId());
        else if (oggettoRiferimento instanceof AlarmRecord)
            dataProfilo = AlarmRecord.getContentUri(((AlarmRecord) oggettoRiferimento).id);


        if (DateUtils.isOreoOrLater() && AppSettings.isForegroundServiceEnabled(context))
            context.startForegroundService(new Intent(context, ServiceHandleEvents.class).setAction(azione).setData(dataProfilo));
        else
            context.startService(new Intent(context, ServiceHandleEvents.class).setAction(azione).setData(dataProfilo));
    }

    public static void scheduleRestart(Context context)
    {
        Intent intent = new Intent(context, BroadcastRiavviaControlloEventi.class);
        // The fixed request code 2569 with FLAG_UPDATE_CURRENT keeps a single restart
        // PendingIntent, so repeated calls replace it rather than stacking up.
        PendingIntent scheduleIntent = PendingIntent.getBroadcast(context, 2569, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmScheduler.scheduleIntent(context, null, scheduleIntent);
    }

    public static boolean isServiceRunning2(Context context)
    {
        try
        {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ServiceHandleEvents.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception err)
        {
            AppLogger.logError(context, "ServiceHAndleEvents", "isServiceRunning()", err);
        }
        return false;
    }

    /**
     * Applies the quick-start ringer and radio settings and shows notification 3487, or undoes
     * them. Switching off turns back on only the radios that the current settings say were
     * switched off.
     */
    public static void toggleQuickStart(Context context, Boolean apply, int durataSpegnimentoTimedQuickStart) throws AppException
    {
        NotificationManager nManager = null;


        if (apply)
        {

            if (AppSettings.isQuickStartVibrationEnabled(context))
                DeviceStateUtils.applyRingerMode(context, true, true);
            else
                DeviceStateUtils.applyRingerMode(context, false, true);

            if (AppSettings.isQuickStartWifiDisabled(context))
                DeviceStateUtils.setWifiEnabled(context, false);
            if (AppSettings.isQuickStartBluetoothDisabled(context))
                DeviceStateUtils.setBluetoothEnabled(context, false);

            if (AppSettings.isQuickStartMobileDataDisabled(context))
                DeviceStateUtils.setMobileDataEnabled(context, false);

            Vibrator vi = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
            vi.vibrate(500);
            if (AppSettings.isNotificationEnabled(context))
            {
                nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.notify(3487, DialogHelper.buildQuickStartNotification(context, durataSpegnimentoTimedQuickStart));
            }
            AppSettings.setQuickStartActive(true, context);
            createWhiteList(context,StartSource.WIDGET_E_AVVIO_RAPIDO);

        } else
        {
            //Elimino la schedulazione, tolgo la notifica e cancello la lista

            DeviceStateUtils.restoreRingerMode(context);
            if (AppSettings.isQuickStartWifiDisabled(context))
                DeviceStateUtils.setWifiEnabled(context, true);
            if (AppSettings.isQuickStartBluetoothDisabled(context))
                DeviceStateUtils.setBluetoothEnabled(context, true);

            if (AppSettings.isQuickStartMobileDataDisabled(context))
                DeviceStateUtils.setMobileDataEnabled(context, true);

            AppSettings.setQuickStartActive(false, context);
            DialogHelper.stopQuickStart(context);
            ActivityMain.refreshUi();
            clearWhiteList();

        }
    }

    public static void toggleTimedQuickStart(Context context, Boolean apply, long durataSpegnimentoTimedQuickStart) throws AppException
    {

        if (apply)
        {
            //solo quando non ero in stato quickStart, applico ringer
            if (!AppSettings.isTimedQuickStartActive(context))
            {
                if (AppSettings.isQuickStartVibrationEnabled(context))
                    DeviceStateUtils.applyRingerMode(context, true, true);
                else
                    DeviceStateUtils.applyRingerMode(context, false, true);
                if (AppSettings.isQuickStartWifiDisabled(context))
                    DeviceStateUtils.setWifiEnabled(context, false);
                if (AppSettings.isQuickStartBluetoothDisabled(context))
                    DeviceStateUtils.setBluetoothEnabled(context, false);
                if (AppSettings.isQuickStartMobileDataDisabled(context))
                    DeviceStateUtils.setMobileDataEnabled(context, false);
            }

            DialogHelper.scheduleTimedQuickStart(context, durataSpegnimentoTimedQuickStart);

            AppSettings.setTimedQuickStartActive(true, context);

            createWhiteList(context, StartSource.WIDGET_E_AVVIO_RAPIDO);

        } else
        {

            DeviceStateUtils.restoreRingerMode(context);
            if (AppSettings.isQuickStartWifiDisabled(context))
                DeviceStateUtils.setWifiEnabled(context, true);
            if (AppSettings.isQuickStartBluetoothDisabled(context))
                DeviceStateUtils.setBluetoothEnabled(context, true);
            if (AppSettings.isQuickStartMobileDataDisabled(context))
                DeviceStateUtils.setMobileDataEnabled(context, true);

            DialogHelper.stopTimedQuickStart(context);
            AppSettings.setTimedQuickStartActive(false, context);
            //Se spengo una timed quickStart, azzero anche il valore della durata salvato
            AppSettings.setTimedQuickStartDuration(0, context);
            clearWhiteList();
        }
    }

    public static boolean toggleProfile(Context context, boolean start, Profile profiloTemp, boolean doDatabaseUpdate, boolean isSilent) throws AppException
    {
        boolean changed = false;

        if (start)
        {
            profiloTemp.resetState(false);
            // With -1 as the excluded id, any running calendar event counts. The event keeps
            // priority: the profile is only marked running and returns false without touching the
            // ringer, notifications or the white list.
            if (AlarmRecord.isOtherEventRunning(context.getContentResolver(), -1))
            {
                profiloTemp.setRunning(context.getContentResolver(), true);
                return changed;
            }
            // Starting a profile ends any quick start or timed quick start, so only one of them
            // holds the ringer. This must run before the profile applies its own ringer.
            cancelNotifications(context);

            AppLogger.log(context, "ServiceHAndleEvents", "Start Profilo: " + profiloTemp);
            if (AppSettings.isNotificationEnabled(context))
                profiloTemp.showNotification(context, false, isSilent);
            AppSettings.setProfileActive(true, context);
            changed = true;

            profiloTemp.setRunning(context.getContentResolver(), true);
            ActivityMain.refreshUi();
            profiloTemp.applyRinger(context, true);
            createWhiteList(context,StartSource.PROGRAMMA);

        } else
        {

            // While a calendar event is still running, stopping the profile only clears its
            // running flag. The ringer stays as the event set it.
            if (AlarmRecord.isOtherEventRunning(context.getContentResolver(), -1))
            {
                AppLogger.log(context, "ServiceHAndleEvents", "Altri eventi calendario in esecuzione, return.");
                profiloTemp.setRunning(context.getContentResolver(), false);
                return changed;
            }

            AppLogger.log(context, "ServiceHAndleEvents", "Stop profilo: " + profiloTemp);
            changed = true;
            AppSettings.setProfileActive(false, context);
            Profile.cancelNotification(context);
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

    public static boolean toggleCalendarEvent(Context context, AlarmRecord eventoCorrente, boolean start, boolean doDatabaseUpdate) throws AppException
    {
        boolean changed = true;

        if (start)
        {
            AppLogger.log(context, "ServiceHAndleEvents", "Start evento calendario: " + eventoCorrente);
            eventoCorrente.setScheduled(context.getContentResolver(), false);

            /*
             * Controllo se c'è già attivo un profilo o un evento e in caso sospendo l'esecuzione dell'evento corrente
             */
            if (Profile.getRunningProfile(context.getContentResolver()) != null || AlarmRecord.isOtherEventRunning(context.getContentResolver(), eventoCorrente.id))
            {
                suspendedCalendarIds.add(eventoCorrente.id);
                AppLogger.log(context, "ServiceHAndleEvents", String.format("Evento calendario con id = %s sospeso", eventoCorrente.id));
                return false;
            }
            cancelNotifications(context);

            AppSettings.setCalendarEventActive(true, context);
            eventoCorrente.setRunning(context.getContentResolver(), true);
            if (AppSettings.isNotificationEnabled(context))
                eventoCorrente.showNotification(context, false, doDatabaseUpdate);
            ActivityMain.refreshUi();
            AlarmRecord.applyRinger(context, true);
            createWhiteList(context, StartSource.CALENDARIO);

        } else
        {
            AppLogger.log(context, "ServiceHAndleEvents", "Stop evento calendario: " + eventoCorrente);
            //Se l'evento da fermare è fra quelli sospesi, lo tolgo dalla lista e non faccio altro
            if (suspendedCalendarIds != null && !suspendedCalendarIds.isEmpty())
            {
                int i = 0;
                for (long val : suspendedCalendarIds)
                {
                    if (val == eventoCorrente.id)
                    {
                        // Removes by the position counted in the loop and returns at once, so the
                        // list is not changed again while the for-each iterator is still walking
                        // it. A suspended event that stops just leaves the queue and touches
                        // neither ringer nor settings.
                        suspendedCalendarIds.remove(i);// rimuovo l'evento dalla lista
                        return false;
                    }
                    i++;
                }
            }
            eventoCorrente.setRunning(context.getContentResolver(), false);
            eventoCorrente.clearReferences(context); // Cancello i riferimenti al calendario
            changed = true;
            AppSettings.setCalendarEventActive(false, context);
            Profile profilo = Profile.getRunningProfile(context.getContentResolver());
            // If a profile was pre-empted by this event, it is resumed first and suspended events
            // keep waiting. In that case the method reports no change.
            if (profilo != null)
            {
                changed = false;
                AlarmScheduler.resumeProfile(context, profilo);
            } else
            {
                //Controllo se c'è qualche evento sospeso
                if (restoreSuspendedEvent(context))
                    changed = false;
            }

            ActivityMain.refreshUi();
            AlarmRecord.restoreRinger(context);
            clearWhiteList();
        }

        return changed;
    }

    private static boolean restoreSuspendedEvent(Context context)
    {
        if (suspendedCalendarIds != null && !suspendedCalendarIds.isEmpty())
        {
            // Suspended events resume first-in, first-out: the one that was suspended earliest is
            // restored first. The id is taken off the queue even when no record with that id
            // exists, so an id with no record is dropped rather than retried.
            long suspendedEventId = suspendedCalendarIds.pollFirst();
            AlarmRecord savedEvent = AlarmRecord.getById(context.getContentResolver(), suspendedEventId);
            if (savedEvent != null)
            {
                //Sposto l'evento salvato fra gli attivi e lo schedulo
                AppLogger.log(context, "ServiceHAndleEvents", String.format("Evento calendario con id = %s viene ripristinato e avviato dallo stato sospeso", savedEvent.id));
                AlarmScheduler.restoreEvent(savedEvent, context);
                AlarmScheduler.scheduleEvent(savedEvent, context);
                // Returning true makes both toggle methods report no change, because the restored
                // event now owns the ringer state.
                return true;
            }
        }
        return false;
    }

    public static void clearWhiteList()
    {
        try
        {
            // arrayWhiteList may be null, for example after onDestroy. The resulting exception is
            // swallowed, so clearing is a no-op in that case.
            arrayWhiteList.clear();
            AppLogger.log(ServiceHandleEvents.getInstance(), "ServiceHAndleEvents", "clearArrayWhiteList() -> Cancellazione lista");
        } catch (Exception e)
        {
        }
    }

    public static void createWhiteList(Context context, StartSource source)
    {
        String where = null;

        // Any previous list is dropped before a new one is built. The new list only appears when
        // WhiteListTask finishes, so for a short time arrayWhiteList is empty or null.
        if (arrayWhiteList != null && arrayWhiteList.size() > 0)
        {
            AppLogger.log(context, "ServiceHAndleEvents", "createArrayWhiteList() -> Lista non vuota!!!");
            clearWhiteList();
        }

        AppLogger.log(context, "ServiceHAndleEvents", "createArrayWhiteList() -> Avvio creazione lista");
        Profile pTemp;
        switch (source)
        {

            case PROGRAMMA:
                pTemp = Profile.getRunningProfile(context.getContentResolver());
                if (pTemp != null)
                {
                    where = String.format("%s='%s' or %s='tutti'", "_idEvento", pTemp.getId(), "_idEvento");
                    new WhiteListTask(context, where, CalendarUris.PROFILE_CONTACTS_URI).execute();
                }
                break;

            case CALENDARIO:
                if (AppSettings.isCalendarEventActive(context))
                {
                    AlarmRecord aTemp = AlarmRecord.getRunningEvent(context.getContentResolver());
                    if (aTemp != null)
                    {
                        where = String.format("%s='%s' or %s='tutti'", "_idEventoCalendario", aTemp.id, "_idEventoCalendario");
                        new WhiteListTask(context, where, CalendarUris.CALENDAR_CONTACTS_URI).execute();
                    }
                }

                break;

            case WIDGET_E_AVVIO_RAPIDO:
                // Here where stays null, so the query reads every row of the quick-start contacts
                // table.
                new WhiteListTask(context, where, CalendarUris.QUICK_START_CONTACTS_URI).execute();
                break;
        }
    }

    public static void cancelNotifications(Context context)
    {
        // Only one quick start kind is expected to be active. Its flag, notification (3487 or
        // 10101) and schedule are cleared together.
        if (AppSettings.isQuickStartActive(context))
        {
            AppSettings.setQuickStartActive(false, context);
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(3487);
            AlarmScheduler.cancelQuickStart(context);
        } else if (AppSettings.isTimedQuickStartActive(context))
        {
            AppSettings.setTimedQuickStartActive(false, context);
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(10101);
            AlarmScheduler.cancelTimedQuickStart(context);
        }
    }

    /**
     * Registration errors are swallowed, so a second register or unregister does not throw. The
     * log line is still written.
     */
    public void registerRingerReceiver()
    {
        try
        {
            registerReceiver(ringerReceiver, RingerModeReceiver.createIntentFilter());
        } catch (Exception err)
        {
        }
        AppLogger.log(this, "ServiceHAndleEvents", "Abilita Listener Ringer mode change");
    }

    public void registerCallReceiver()
    {
        try
        {
            registerReceiver(callReceiver, BroadcastChiamateInArrivo.createIntentFilter());
        } catch (Exception err)
        {
        }
        AppLogger.log(this, "ServiceHAndleEvents", "Abilita Listener Chiamate");
    }

    public void unregisterRingerReceiver()
    {
        try
        {
            unregisterReceiver(ringerReceiver);
            AppLogger.log(this, "ServiceHAndleEvents", "Disabilita Listener Ringer mode change");
        } catch (Exception err)
        {
        }
    }

    public void unregisterCallReceiver()
    {
        try
        {
            unregisterReceiver(callReceiver);
            AppLogger.log(this, "ServiceHAndleEvents", "Disabilita Listener Chiamate");
        } catch (Exception err)
        {
        }
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();


        if (AppSettings.isForegroundServiceEnabled(getApplicationContext()))
        {
            startForeground(1248, DialogHelper.buildForegroundNotification(getApplicationContext()));
        }


        AppLogger.log(this, "ServiceHAndleEvents", "Avvio Servizio(onCreate)");

        checkEssentialPermissions();

        // This raises the priority of the calling thread, which for onCreate is the main thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        callReceiver = new BroadcastChiamateInArrivo();
        ringerReceiver = new RingerModeReceiver();

        if (DateUtils.isOreoOrLater() && ServiceCallScreening.isEnabled(this))
            ServiceCallScreening.register(this);


        // The static instance is published only after both receivers exist. Until then getInstance
        // returns null, and the static enable and disable helpers do nothing.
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
            if (AppSettings.isCalendarManagementEnabled(this))
                deserializeList2(this);
        }

        if (intent.getAction() != null && intent.getAction().equals("com.garvidex.garvidex.intent.action.start.from.profile.event"))
        {
            Profile tempProfile = null;
            if (intent.getData() != null)
                tempProfile = Profile.fromUri(getContentResolver(), intent.getData());

            if (tempProfile == null || !tempProfile.isEnabled() || !tempProfile.isCurrent(true))
            {
                AppLogger.log(this, "ServiceHAndleEvents", "onStartCommand() -> profilo nullo o disattivato, stopSelf()");
                ServiceLocation.stop(this);
            }
        }
        // ritorno con START_REDELIVER_INTENT, in modo che se il service viene ucciso, al riavvio venga riconsegnato l'intent
        return START_REDELIVER_INTENT;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        AppLogger.log(this, "ServiceHAndleEvents", "onTaskRemoved");
        // The instance is cleared here as well as in onDestroy, so the static helpers treat the
        // service as gone once the task is swiped away.
        instance = null;
        AppSettings.setTaskRemoved(this, true);
        scheduleRestart(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        AppLogger.log(this, "ServiceHAndleEvents", "onDestroy()");
        instance = null;

        if (avvioCancellato && AppSettings.isCalendarManagementEnabled(this))
        {
            AppLogger.log(this, "ServiceHAndleEvents", "onDestroy() -> Cancellazione lista eventi calendari sospesi");
            suspendedCalendarIds.clear();
        }


        // A stop that came through stopService sets avvioCancellato, so the queue is discarded and
        // no restart is scheduled. Any other destroy keeps the queue on disk and arms a restart.
        if (!avvioCancellato)
        {
            if (AppSettings.isCalendarManagementEnabled(this))
                serializeList(this);
        }

        unregisterRingerReceiver();
        unregisterCallReceiver();

        if (DateUtils.isOreoOrLater())
            ServiceCallScreening.unregister(this);

        stopForeground(true);

        arrayWhiteList = null;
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
        ObjectOutputStream outStream = null;
        try
        {

            // The suspended-event queue is written as a Java-serialized LinkedList to the app data
            // directory. Each step is guarded separately so the stream is still closed if writing
            // fails.
            outStream = new ObjectOutputStream(new FileOutputStream(appContext.getApplicationInfo().dataDir + "/SerializedList.dat"));
        } catch (Exception err)
        {
            AppLogger.log(appContext, "ServiceHAndleEvents", "Serialize list error");
        }

        if (outStream != null)
        {
            try
            {
                outStream.writeObject(suspendedCalendarIds);
            } catch (Exception err)
            {
                AppLogger.log(appContext, "ServiceHAndleEvents", "Write serialize list error");
            }
        }
        if (outStream != null)
        {
            try
            {
                outStream.close();
            } catch (IOException e)
            {
                AppLogger.log(appContext, "ServiceHAndleEvents", "Close Serialize list error");
            }
        }

        AppLogger.log(appContext, "ServiceHAndleEvents", "Serializzazione lista completata.");
    }

    /**
     * Ripristino la lista degli eventi calendario sospesi salvata da serializeList().
     *
     * @param appContext
     */
    public static void deserializeList2(Context appContext)
    {
        ObjectInputStream inputStream = null;
        try
        {
            inputStream = new ObjectInputStream(new FileInputStream(appContext.getApplicationInfo().dataDir + "/SerializedList.dat"));
        } catch (Exception errs)
        {
            AppLogger.log(appContext, "ServiceHAndleEvents", "deserializeList()");
        }

        if (inputStream != null)
        {
            try
            {
                // If the file is missing or unreadable, the current in-memory queue is left
                // unchanged.
                suspendedCalendarIds = (LinkedList<Long>) inputStream.readObject();
            } catch (Exception err)
            {
                AppLogger.log(appContext, "ServiceHAndleEvents", "deserializeList()");
            }
        }

        AppLogger.log(appContext, "ServiceHAndleEvents", "Deserializzazione lista completata.");
    }

    private void checkEssentialPermissions()
    {
        if (DateUtils.isMarshmallowOrLater())
        {
            // Without phone-state or contacts permission, all profiles are disabled. Calendar
            // permission is checked only when those two are granted, and missing it disables
            // calendar management.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED ||
                    checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
            {
                if (Profile.hasEnabledProfiles(getContentResolver()))
                {
                    Profile.disableAll(this);//Se ho profili attivi coi permessi tolti li disabilito
                    ServiceLocation.stop(this);
                    AppLogger.log(this, "ServiceHAndleEvents", "Permessi essenziali disabilitati, stop service!!!");
                    DialogHelper.notifyPermissionsMissing(this);
                }
            } else
            {
                if ((checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_DENIED) ||
                        (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) ||
                        (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED))
                {
                    if (AppSettings.isCalendarManagementEnabled(this))
                    {
                        AlarmRecord.disableAll(this);
                        AppSettings.setCalendarManagementEnabled(false, this);
                        ServiceLocation.stop(this);
                        AppLogger.log(this, "ServiceHAndleEvents", "Permessi essenziali disabilitati, stop service!!!");
                        DialogHelper.notifyPermissionsMissing(this);
                    }
                }
            }
        }
    }

    /**
     * Restart alarm receiver. It re-checks running profiles and events and restarts whatever has
     * stopped.
     */
    public static class BroadcastRiavviaControlloEventi extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, Intent intent)
        {
            AppLogger.log(context, "ServiceHAndleEvents", "BroadcastRiavviaControlloEventi -> onReceive()");
            try
            {
                checkEnabledEvents(context);
            } catch (AppException e)
            {
                e.printStackTrace();
            }
        }
    }

    private static void checkEnabledEvents(Context context) throws AppException
    {
        AppLogger.log(context, "ServiceHAndleEvents", "checkingEventiAbilitati()");
        boolean isServiceOn = isServiceRunning2(context);
        Profile profilo;
        AlarmRecord eventoCorrente;

        if (AppSettings.isProfileActive(context))
        {
            profilo = Profile.getRunningProfile(context.getContentResolver());
            if (profilo != null)
            {
                AppLogger.log(context, "ServiceHAndleEvents", "Controllo profilo in esecuzione");
                AppLogger.log(context, "ServiceHAndleEvents", "isServizioAvviato(): " + isServiceOn);
                AppLogger.log(context, "ServiceHAndleEvents", "isRingerModeNormal(): " + DeviceStateUtils.isRingerModeNormal(context));


                // The active mode is re-applied either when the service is down or when the ringer
                // has drifted back to normal. Restoring first and then applying again rebuilds the
                // saved ringer state before silencing.
                if (!isServiceOn || DeviceStateUtils.isRingerModeNormal(context))
                {
                    // Riavvio il servizio se non è in esecuzione e riapplico il profilo in esecuzione
                    if (!isServiceOn)
                    {
                        AppLogger.log(context, "ServiceHAndleEvents", "Servizio principale giu, riavvio in corso ...");
                        AlarmScheduler.startService(context, ServiceHandleEvents.class);
                    }

                    //Check della notifica
                    if (AppSettings.isNotificationEnabled(context) && !AppSettings.isNotificationShown(context))
                    {
                        AppLogger.log(context, "ServiceHAndleEvents", "Notifica non presente, riavvio notifica servizio in esecuzione");
                        profilo.showNotification(context, false, false);
                    }
                    profilo.restoreRinger(context);
                    profilo.applyRinger(context, true);
                    createWhiteList(context,StartSource.PROGRAMMA);
                    AlarmScheduler.rescheduleProfile(context, profilo);
                }
            }
        }
        /*
         * Controllo i profili attivi con una posizione legata e, se serve, riavvio il service location
         */
        List<Profile> listaProfili = Profile.getProfiles(context.getContentResolver(), true);
        if (listaProfili != null)
        {
            for (Profile tempProfile : listaProfili)
            {
                // Only location-bound profiles that are enabled but not running are checked.
                // Location monitoring is restarted if the location service is down or is not
                // watching this profile.
                if (tempProfile.hasLocation() && !tempProfile.isRunning())
                {
                    if (!ServiceLocation.isRunning(context) || !ServiceLocation.isMonitoring(context, tempProfile))
                    {
                        AppLogger.log(context, "ServiceHAndleEvents", "Profilo con posizione attivato e corrente(dovrebbe essere eseguito) ma servizio location non in esecuzione, oppure la posizione legata al profilo,non è presente nella lista gestita dal service location -> Riavvio service location");
                        Intent serviceLocationIntent = new Intent(context, ServiceLocation.class);
                        serviceLocationIntent.setAction(String.valueOf(tempProfile.getId()));

                        // With FLAG_CANCEL_CURRENT and the fixed request code 1452, several such
                        // profiles in one pass replace each other's pending intent. Only the last
                        // profile's id is delivered.
                        AlarmScheduler.scheduleIntent(context, null, PendingIntent.getService(context, 1452, serviceLocationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                    }
                }
            }
        }
        /*
         * Controllo se c'è un evento calendario in esecuzione
         */
        if (AppSettings.isCalendarEventActive(context))
        {
            eventoCorrente = AlarmRecord.getRunningEvent(context.getContentResolver());
            if (eventoCorrente != null)
            {
                AppLogger.log(context, "ServiceHAndleEvents", "Controllo evento calendario in esecuzione");
                if (!isServiceOn || DeviceStateUtils.isRingerModeNormal(context))
                {
                    if (!isServiceOn)
                    {
                        AppLogger.log(context, "ServiceHAndleEvents", "Servizio principale giu, riavvio in corso ...");
                        AlarmScheduler.startService(context, ServiceHandleEvents.class);
                    }
                    if (AppSettings.isNotificationEnabled(context) && !AppSettings.isNotificationShown(context))
                    {
                        AppLogger.log(context, "ServiceHAndleEvents", "Notifica non presente, riavvio notifica servizio in esecuzione");
                        eventoCorrente.showNotification(context, false, false);
                    }

                    createWhiteList(context,StartSource.CALENDARIO);
                    AlarmRecord.restoreRinger(context);
                    AlarmRecord.applyRinger(context, true);
                    AlarmScheduler.rescheduleEvent(eventoCorrente, context);
                }
            }
        }
        /*
         * Se non c'è nessun profilo né evento calendario in esecuzione, richiedo un nuovo controllo degli eventi dopo 2 secondi
         */
        if (!AppSettings.isProfileActive(context) && !AppSettings.isCalendarEventActive(context))
        {
            Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    Intent mIntent = new Intent(context, BroadcastEventiSistema.class).setAction("garvidex.intent.action.ACTION_CHECK_EVENTI");
                    context.sendBroadcast(mIntent);
                }
            }, 2 * 1000L);
        }
    }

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
            long idGruppoAdr = 0;
            ArrayList<String> whiteListTemp = new ArrayList<>();

            // contextRef.get() can return null if the context has been collected. That would throw
            // here, outside the try.
            cursore = contextRef.get().getContentResolver().query(uri, null, where, null, null);
            if (cursore != null)
            {
                while (cursore.moveToNext())
                {
                    try
                    {
                        if (cursore.getInt(cursore.getColumnIndex("attivato")) == 1)
                        {
                            String _idContatto = cursore.getString(cursore.getColumnIndex("_idContatto"));
                            String numeroContatto = cursore.getString(cursore.getColumnIndex("numeroContatto"));
                            String idGruppoStr = cursore.getString(cursore.getColumnIndex("_idGruppo"));

                            // An "allCalls" row makes the list hold just that one marker. Reading
                            // stops at this row, but entries added by earlier rows are kept.
                            if (idGruppoStr != null && idGruppoStr.equals("allCalls"))
                            {
                                whiteListTemp.add("allCalls");
                                // Tutte le chiamate sono permesse, non serve leggere altre righe
                                break;
                            } else
                            {
                                if (_idContatto != null)
                                {
                                    if (new ContactLookup(contextRef.get()).getMembers(_idContatto).size() > 0)
                                    {
                                        idGruppoAdr = new ContactLookup(contextRef.get()).getGroupIdByNumber(numeroContatto);

                                        ArrayList<ContactLookup.GroupMember> ex = new ContactLookup(contextRef.get()).getMembers(String.valueOf(idGruppoAdr));

                                        // If the number's group has no members, the whole task
                                        // returns null, and arrayWhiteList is left as it was.
                                        if (ex.size() == 0)
                                        {
                                            cursore.close();
                                            return null;
                                        }

                                        for (ContactLookup.GroupMember aEx : ex)
                                            whiteListTemp.add(aEx.number);
                                    }
                                } else
                                {
                                    // A null contact id means the row names a group. Long.valueOf
                                    // throws if the group id is null or not a number, and the
                                    // catch below then discards the whole list.
                                    ArrayList<ContactLookup.ContactGroup> gruppi = new ContactLookup(contextRef.get()).getGroups(Long.valueOf(idGruppoStr));
                                    for (ContactLookup.ContactGroup item : gruppi)
                                    {
                                        idGruppoAdr = item.id;

                                        ArrayList<ContactLookup.GroupMember> ex = new ContactLookup(contextRef.get()).getMembers(String.valueOf(idGruppoAdr));
                                        if (ex.size() == 0)
                                            continue;

                                        for (ContactLookup.GroupMember aEx : ex) whiteListTemp.add(aEx.number);
                                    }
                                }
                            }
                        }

                    } catch (Exception err)
                    {
                        AppLogger.logError(contextRef.get(), "ServiceHAndleEvents", "ValorizzaArrayWhiteList -> doInBackground() -> Errore bloccante!!", err);
                        cursore.close();
                        return null;
                    }
                }
                cursore.close();
            }
            // An empty result is turned into null, so onPostExecute leaves the previous list
            // untouched instead of storing an empty one.
            return (whiteListTemp.size() > 0) ? whiteListTemp : null;
        }


        @Override
        protected void onPostExecute(ArrayList<String> risultato)
        {
            if (risultato != null)
            {
                AppLogger.log(contextRef.get(), "ServiceHAndleEvents", "ValorizzaArrayWhiteList -> onPostExecute() -> Lista creata con successo,numero elementi: " + risultato.size());
                // The result is assigned on the main thread, in onPostExecute, so readers there
                // never see a list that is only partly filled.
                arrayWhiteList = new ArrayList<>(risultato);
            } else
                AppLogger.log(contextRef.get(), "ServiceHAndleEvents", "ValorizzaArrayWhiteList -> onPostExecute() -> Lista == Null!!!");

        }
    }
}
