package com.garvidex.garvidex.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.garvidex.garvidex.exceptions.AppException;
import com.garvidex.garvidex.exceptions.LocationPermissionException;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.classiDiUtilita.AppLogger;
import com.garvidex.garvidex.classiDiUtilita.DeviceStateUtils;
import com.garvidex.garvidex.classiDiUtilita.DialogHelper;
import com.garvidex.garvidex.classiDiUtilita.Position;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.provider.PlaceRecord;
import com.garvidex.garvidex.provider.Profile;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;
import java.util.List;

/**
 * Android service that keeps one geofence per tracked location profile. The single live instance
 * is published in sInstance from onCreate until onDestroy, and the static helpers reach the
 * position list through it.
 */
public class ServiceLocation extends Service {

    private static ServiceLocation sInstance = null;
    private final LinkedList<Position> mPosizioniList = new LinkedList<>();
    private final LinkedList<Geofence> geofences = new LinkedList<>();
    /**
     * Set only through stopLocationService. onDestroy reads it to tell a requested stop from a
     * system kill, and it schedules a restart only in the second case.
     */
    private boolean mStopRequested = false;

    private GoogleApiClient mClient;

    /**
     * Throws rather than returning null, so a caller that tests getInstance() != null can never
     * get a false result. It either gets true or lands in its catch block.
     */
    public static ServiceLocation getInstance() throws Exception {
        if (sInstance == null) {
            throw new Exception("ServiceLocation -> sInstance == null");
        }
        return sInstance;
    }

    /**
     * The request id is the profile id as text. GeofenceTransitionRunnable.run parses it back with
     * Long.parseLong, so it must stay a plain number. The radius is cast to long first, so
     * fractional metres are dropped: 150.9 becomes 150.
     */
    public static Geofence toGeofence(Position p) {
        return new Geofence.Builder()
                .setRequestId(String.valueOf(p.getProfileId()))
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(
                        p.getLatitude(),
                        p.getLongitude(),
                        (long) p.getRadius()
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    private static GeofencingRequest buildGeofencingRequest(LinkedList<Geofence> ll) {
        return new GeofencingRequest.Builder()
                // Notify device of a geofence enter event immediately if the device is already in the
                // geofence area.
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(ll)
                .build();
    }

    /**
     * Registers the request against the fixed broadcast PendingIntent. The result arrives later
     * through the listeners, so a false return here does not mean failure. Throws when neither
     * fine nor coarse location permission is granted.
     */
    @SuppressLint("MissingPermission")
    private void addGeofences2(GeofencingRequest requet) throws LocationPermissionException {
        AppLogger.log(this, "ServiceLocation", "Add Geofence");
        PendingIntent mGeofencePendingIntent = getGeofencePendingIntent();
        //Controllo Permessi
        if (hasLocationPermission()) {
            LocationServices.getGeofencingClient(this)
                    .addGeofences(requet, mGeofencePendingIntent)
                    .addOnSuccessListener(new AddGeofencesSuccessListener(this))
                    .addOnFailureListener(new AddGeofencesFailureListener(this));
        } else {
            throw new LocationPermissionException();
        }
    }

    /**
     * Asks ActivityManager whether this class has a running service, matched by class name. Any
     * exception is logged and reported as not running.
     */
    public static boolean isServiceRunning3(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                    Integer.MAX_VALUE)) {
                if (ServiceLocation.class.getName().equals(
                        service.service.getClassName()))
                    return true;
            }
            return false;
        } catch (Exception e) {
            AppLogger.logError(context, "ServiceLocation", "isServiceRunning()", e);
        }
        return false;
    }

    /**
     * Returns false whenever there is no live instance or the lookup fails. The check depends on
     * Position equality for a Position built from the place record and the profile id.
     */
    public static boolean containsPosition(Context context, Profile p) {
        try {
            return getInstance() != null && getInstance().mPosizioniList.contains(new Position(PlaceRecord.get(context.getContentResolver(), p.getPlaceId()), p.getId()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The flag must be set before stopService, because stopService can lead to onDestroy, and
     * onDestroy reads the flag to decide against a restart. When no instance exists the flag
     * cannot be set, but the stop request is still sent.
     */
    public static void stopLocationService(Context mContext) {
        try {
            getInstance().mStopRequested = true;
        } catch (Exception e) {
            AppLogger.log(mContext, "ServiceLocation", "stopService()" + e.getMessage());
        }
        Intent i = new Intent(mContext, ServiceLocation.class);
        mContext.stopService(i);
    }

    /**
     * Passes the place coordinates, radius and profile id as extras, which onStartCommand reads on
     * its first branch. Nothing is started when the profile's place record is missing.
     */
    public static void startForPosition(final Context context, Profile p) {
        PlaceRecord luogo = PlaceRecord.get(context.getContentResolver(), p.getPlaceId());
        if (luogo != null) {
            Intent i = new Intent(context, ServiceLocation.class);
            i.putExtra("LtdLngKey", new LatLng(luogo.latitude, luogo.longitude))
                    .putExtra("RadiusKey", (float) luogo.radius)
                    .putExtra("ProfiloKey", p.getId());
            context.startService(i);
        }
    }

    /**
     * Adds the profile's position only when it is not already listed and the profile is current. A
     * position already in the list still triggers a refresh, so the geofences are registered
     * again. A missing place record stops the whole service.
     */
    private void addPositionToList2(Profile p) {
        PlaceRecord luogo = PlaceRecord.get(getContentResolver(), p.getPlaceId());
        if (luogo != null) {
            Position posizione = new Position(luogo, p.getId());
            if (!mPosizioniList.contains(posizione) && p.isCurrent(true)) {
                mPosizioniList.add(posizione);
                AppLogger.log(this, "ServiceLocation", "mPosizioniList.size() -> " + mPosizioniList.size());
                refreshGeofences();
            } else if (mPosizioniList.contains(posizione)) {
                AppLogger.log(this, "ServiceLocation", "onStartCommand() -> posizione già presente nella lista!!");
                refreshGeofences();
            } else if (!p.isCurrent(true)) {
                AppLogger.log(this, "ServiceLocation", "onStartCommand() -> profilo non corrente!!");
            }
        } else {
            AppLogger.log(this, "ServiceLocation", "addPositionToList() -> luogo = null -> stopSelf()");
            ServiceLocation.stopLocationService(this);
        }
    }

    /**
     * Removes a profile's position. If it is not found in memory, the list is rebuilt from the
     * database. The profile's persistent notification is always cancelled. An empty list stops the
     * service, and otherwise the geofences are rebuilt. Any exception, including one from a
     * missing instance, stops the service.
     */
    public static void deletePosition2(Context context, Profile p) {
        try {
            // When the service is reported running but no instance exists yet, getInstance() below
            // throws, and execution falls into the catch block, which stops the service.
            if (ServiceLocation.getInstance() != null || ServiceLocation.isServiceRunning3(context)) {
                Position position = Position.fromProfile(context, p);
                boolean exist = ServiceLocation.getInstance().mPosizioniList.remove(position);
                AppLogger.log(context, "ServiceLocation", "mPosizioniList.size() -> " + ServiceLocation.getInstance().mPosizioniList.size());
                // A failed remove means the in-memory list has drifted from the database, so the
                // list is reloaded before deciding whether to stop.
                if (!exist) {
                    //Posizione non trovata: ricarica la lista delle posizioni dal database
                    if (!ServiceLocation.getInstance().reloadPositions()) {
                        AppLogger.log(context, "ServiceLocation", "deletePosition() - > Poszione non presente nella lista");
                    }
                }
                AppLogger.log(context, "ServiceLocation", "deletePosition: " + position.toString());
                //Disattivare la notifica persistente nella status bar
                DialogHelper.cancelNotification(context, position.getProfileId());
                if (ServiceLocation.getInstance().mPosizioniList.isEmpty()) {
                    AppLogger.log(context, "ServiceLocation", "Lista vuota -> stop service!!!");
                    ServiceLocation.stopLocationService(context);
                } else {
                    getInstance().refreshGeofences();
                }
            } else {
                AppLogger.log(context, "ServiceLocation", "deletePosition() - > getInstance == null!!! Riavvio service");
                ServiceHandleEvents.scheduleRestart(context);
            }
        } catch (Exception e) {
            AppLogger.log(context, "ServiceLocation", "deletePosition() - > Errore: riavvio service -> " + e.getMessage());
            context.stopService(new Intent(context, ServiceLocation.class));

        }
    }

    /**
     * Rebuilds every geofence from mPosizioniList: remove all, then add the full set in one
     * request. An empty list stops the service instead. A missing permission disables all location
     * profiles, notifies the user and stops the service.
     */
    private void refreshGeofences() {
        if (!mPosizioniList.isEmpty()) {
            geofences.clear();
            // The removal and the add below are both asynchronous calls on the same PendingIntent,
            // and nothing here waits for the removal to finish before the add is issued.
            removeGeofences2();
            for (Position p : mPosizioniList) {
                Geofence g = ServiceLocation.toGeofence(p);
                geofences.add(g);
            }
            GeofencingRequest request = buildGeofencingRequest(geofences);
            try {
                addGeofences2(request);
            } catch (LocationPermissionException e) {
                AppLogger.logError(this, "ServiceLocation", "onConnected()", e);
                Profile.disableLocationProfiles(this);
                DialogHelper.showNotification(this, R.string.string_msg_notif_location_permission_not_allowed);
                stopLocationService(this);
            }
        } else {
            AppLogger.log(this, "ServiceLocation", "refreshGeofence() -> mPosizioniList is Empty");
            stopLocationService(this);
        }
    }

    private void removeGeofences2() {
        PendingIntent mGeofencePendingIntent = getGeofencePendingIntent();
        LocationServices.getGeofencingClient(this)
                .removeGeofences(mGeofencePendingIntent)
                .addOnSuccessListener(aVoid -> AppLogger.log(this, "ServiceLocation", "Remove Geofences Result OK"))
                .addOnFailureListener(e -> AppLogger.log(this, "ServiceLocation", "Remove Geofences error: " + e.getMessage()));
    }

    /**
     * The same request code and target are used every time, so add and remove always refer to the
     * same PendingIntent. This is what lets removeGeofences2 clear everything registered earlier.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(this, BroadcastLocation.class);
        //PendingIntent.FLAG_UPDATE_CURRENT indicates that if the described PendingIntent already exists, then keep it but replace its extra data with what is in this new Intent.
        return PendingIntent.getBroadcast(this, 158930, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Either fine or coarse location permission is enough.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Throws IndexOutOfBoundsException when the profile's position is not listed, because indexOf
     * returns -1. Callers must catch this.
     */
    public Position getPosition(Profile p) {
        return mPosizioniList.get(mPosizioniList.indexOf(Position.fromProfile(this, p)));
    }

    /**
     * Receives the geofence transitions. The work is moved to a new thread because it does
     * content-provider access.
     */
    public static class BroadcastLocation extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Thread(new GeofenceTransitionRunnable(context, intent)).start();
        }
    }

    /**
     * Handles a single geofence transition on a worker thread.
     */
    private static class GeofenceTransitionRunnable implements Runnable {

        final Intent intent;
        final Context context;

        GeofenceTransitionRunnable(Context context, Intent intent) {
            this.intent = intent;
            this.context = context;
        }

        /**
         * Maps the geofencing status codes 1000, 1001 and 1002 to text for the log.
         */
        static String getGeofenceErrorMessage(int errorCode) {
            switch (errorCode) {
                case 1000:
                    return "GeoFence not available";
                case 1001:
                    return "Too many GeoFences";
                case 1002:
                    return "Too many pending intents";
                default:
                    return "Unknown error";
            }
        }

        /**
         * Leaving the area turns off a running profile. A toggle failure disables the profile and
         * stops location tracking. The position dialog is shown once for each listed position. Its
         * failures, including a missing instance, are ignored.
         */
        static void handleExit(Profile profilo, Context context) {
            // This is the same lock that handleEnter takes as a static synchronized method, so
            // enter and exit handling never overlap.
            synchronized (GeofenceTransitionRunnable.class) {
                if (profilo.isRunning()) {
                    boolean check = false;
                    try {
                        check = ServiceHandleEvents.toggleProfile(context, false, profilo, true, true);
                    } catch (AppException e1) {
                        AppLogger.log(context, "ServiceLocation", e1.getMessage());
                        profilo.setEnabled(false);
                        profilo.update(context, true);
                        ServiceLocation.stopLocationService(context);
                        check = true;
                    }
                    if (check) {
                        ServiceHandleEvents.stopService(context);
                    }
                }

                //Mostra il dialog della posizione una sola volta
                try {
                    if (!ServiceLocation.getInstance().getPosition(profilo).isDialogShown()) {
                        DialogHelper.showPositionDialog(context, profilo);
                        ServiceLocation.getInstance().getPosition(profilo).setDialogShown(true);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }

        /**
         * Static synchronized, so it shares the class lock with handleExit. Whatever the outcome,
         * the white list is rebuilt and the profile's notification is cancelled.
         */
        static synchronized void handleEnter(Profile profilo, Context context) {
            // Acts when the event service is not running, or when the device state reports ready.
            if (!ServiceHandleEvents.isServiceRunning2(context) || DeviceStateUtils.isReady(context)) {
                if (profilo.isRunning()) {
                    try {
                        AppLogger.log(context, "ServiceLocation", "Riabilita servizi ...");
                        profilo.reenableServices(context);
                    } catch (AppException e1) {
                        AppLogger.log(context, "ServiceLocation", e1.getMessage());
                        profilo.setEnabled(false);
                        profilo.update(context, true);
                        ServiceLocation.stopLocationService(context);
                    }
                }
                AppLogger.log(context, "ServiceLocation", "Avvia servizio perchè siamo nel raggio della posizione scelta");
                if (profilo.isEnabled()) {
                    boolean check = false;
                    try {
                        check = ServiceHandleEvents.toggleProfile(context, true, profilo, true, true);
                    } catch (AppException e) {
                        AppLogger.log(context, "ServiceLocation", e.getMessage());
                        profilo.setEnabled(false);
                        profilo.update(context, true);
                        ServiceLocation.stopLocationService(context);
                    }

                    if (check) {
                        ServiceHandleEvents.startEventService(context, "com.garvidex.garvidex.intent.action.start.from.profile.event", profilo);
                    }
                }
            }
            ServiceHandleEvents.createWhiteList(context, ServiceHandleEvents.StartSource.PROGRAMMA);
            DialogHelper.cancelNotification(context, profilo.getId());
        }

        /**
         * Only the first triggering geofence is handled, so a single event that covers several
         * regions processes just one profile.
         */
        @Override
        public void run() {
            AppLogger.log(context, "ServiceLocation", "Start Routine Geofence Transition");
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            String geofencingId = null;
            long idProfilo;
            try {
                // A missing event, an empty list of triggering geofences, or a non-numeric id all
                // end up here and abort the handling.
                geofencingId = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
                idProfilo = Long.parseLong(geofencingId);
            } catch (Exception e) {
                AppLogger.logError(context, "ServiceLocation", "GeofenceTransition: Cannot retrieve id profilo, id: " + geofencingId, e);
                return;
            }
            // Can be null when the profile has been deleted. handleEnter and handleExit
            // dereference it without a check.
            Profile profilo = Profile.getById(context.getContentResolver(), idProfilo);

            // The profile lookup above runs even when the event carries an error. This check then
            // returns before any transition is handled.
            if (geofencingEvent.hasError()) {
                String errorMessage = GeofenceTransitionRunnable.getGeofenceErrorMessage(geofencingEvent.getErrorCode());
                AppLogger.log(context, "ServiceLocation", errorMessage);
                return;
            }
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    AppLogger.log(context, "ServiceLocation", "handlerGeofenceTrasition() -> GEOFENCE_TRANSITION_ENTER");
                    GeofenceTransitionRunnable.handleEnter(profilo, context);
                } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    AppLogger.log(context, "ServiceLocation", "handlerGeofenceTrasition() -> GEOFENCE_TRANSITION_EXIT");
                    GeofenceTransitionRunnable.handleExit(profilo, context);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * sInstance is set before the client is built, so the static helpers can reach this instance
     * from now on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        AppLogger.log(this, "ServiceLocation", "onCreate()");
        createGoogleApiClient();
    }

    /**
     * Builds the client only once. connectClient calls this again after disconnectClient has set
     * mClient to null.
     */
    public void createGoogleApiClient() {
        //Create Google Api Istance
        AppLogger.log(this, "ServiceLocation", "Create Google Api istance");
        if (mClient == null) {
            mClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(
                    new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            AppLogger.log(ServiceLocation.this, "ServiceLocation", "GoogleApiClient connected");
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                AppLogger.log(ServiceLocation.this, "ServiceLocation", "Connection Suspended, cause: network lost");
                            } else {
                                AppLogger.log(ServiceLocation.this, "ServiceLocation", "Connection Suspended, cause: service disconnected");
                            }
                        }
                    }
            ).addOnConnectionFailedListener(new ConnectionFailedListener(this))
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    final void onAddGeofencesError(Exception e) {
        AppLogger.log(this, "ServiceLocation", "Add Geofences error: " + e.getMessage());
    }

    final void onAddGeofencesSuccess(Void aVoid) {
        AppLogger.log(this, "ServiceLocation", "Add Geofences Result OK");
    }

    /**
     * Opens ActivityMain in a new, cleared task and passes it the connection result. getLast()
     * throws NoSuchElementException when mPosizioniList is empty.
     */
    final void showConnectionError(ConnectionResult connectionResult) {
        //Connection Failed, spawn error dialog
        AppLogger.log(this, "ServiceLocation", "Connection Failed: " + connectionResult.getErrorMessage());
        AppLogger.log(this, "ServiceLocation", connectionResult.toString());
        Intent errorDialog = new Intent(this, ActivityMain.class);
        errorDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        errorDialog.putExtra("connectionResult", connectionResult);
        errorDialog.putExtra("idProfilo", mPosizioniList.getLast().getProfileId());
        startActivity(errorDialog);
    }

    /**
     * Does nothing unless the client is connected. When it is connected, the geofences are removed
     * first and the client is dropped, so the next connect builds a new one.
     */
    public void disconnectClient() {
        if (mClient != null && mClient.isConnected()) {
            removeGeofences2();
            mClient.disconnect();
            mClient = null;
        }
    }

    public void connectClient() {
        if (mClient != null) {
            if (!mClient.isConnected()) {
                mClient.connect();
            }
        } else {
            createGoogleApiClient();
            mClient.connect();
        }
    }

    /**
     * Accepts three forms of start: extras with the profile id, coordinates and radius; an action
     * string that holds the profile id; or neither, which stops the service. Always returns
     * START_REDELIVER_INTENT.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.log(this, "ServiceLocation", "onStartCommand()");
        Profile newProfilo;
        if (intent != null) {
            // Each extra is checked against its default value. A profile id of -1 or a radius of 0
            // sends the intent to the action branch.
            if (intent.getExtras() != null &&
                    intent.getLongExtra("ProfiloKey", -1) != -1 &&
                    intent.getParcelableExtra("LtdLngKey") != null &&
                    intent.getFloatExtra("RadiusKey", 0) != 0) {

                long idProfilo = intent.getLongExtra("ProfiloKey", -1);
                LatLng coordinate = intent.getParcelableExtra("LtdLngKey");
                float raggio = intent.getFloatExtra("RadiusKey", 0);
                newProfilo = Profile.getById(this.getContentResolver(), idProfilo);
                Position p = new Position(idProfilo, raggio, coordinate);
                if (!mPosizioniList.contains(p) && newProfilo != null && newProfilo.isCurrent(true)) {
                    mPosizioniList.add(p);
                    AppLogger.log(this, "ServiceLocation", "mPosizioniList.size() -> " + mPosizioniList.size());
                    //Aggiorna i geofence con la lista delle posizioni
                    refreshGeofences();
                } else if (mPosizioniList.contains(p)) {
                    AppLogger.log(this, "ServiceLocation", "onStartCommand() -> posizione già presente nella lista!!");
                    //Aggiorna i geofence con la lista delle posizioni
                    refreshGeofences();
                } else if (newProfilo == null || !newProfilo.isCurrent(true)) {
                    AppLogger.log(this, "ServiceLocation", "onStartCommand() -> profilo nullo o non corrente!!");
                }

            } else if (intent.getAction() != null) {
                // The action must be a decimal profile id. Any other action throws
                // NumberFormatException here, and nothing in this method catches it.
                long idProfilo = Long.parseLong(intent.getAction());
                newProfilo = Profile.getById(this.getContentResolver(), idProfilo);
                if (newProfilo != null) {
                    addPositionToList2(newProfilo);
                } else {
                    AppLogger.log(this, "ServiceLocation", "onStartCommand() -> newProfilo = null -> stopSelf()");
                    ServiceLocation.stopLocationService(this);
                    return START_REDELIVER_INTENT;
                }
            } else {
                AppLogger.log(this, "ServiceLocation", "onStartCommand() -> intent senza Extra e senza Action -> stopSelf()");
                ServiceLocation.stopLocationService(this);
                return START_REDELIVER_INTENT;
            }
            // Starts as true, meaning no listed profile is enabled, and turns false at the first
            // enabled one. Profiles that no longer exist are skipped.
            boolean esisteProfilo = true;
            for (Position position : mPosizioniList) {
                Profile profilo = Profile.getById(this.getContentResolver(), position.getProfileId());
                if (profilo != null) {
                    if (profilo.isEnabled()) {
                        esisteProfilo = false;
                    }
                }

            }
            if (esisteProfilo) {
                AppLogger.log(this, "ServiceLocation", "onStartCommand() -> Non Esiste nessun profilo attivo, per cui, il servizio viene arrestato -> stopSelf()");
                ServiceLocation.stopLocationService(this);
                return START_REDELIVER_INTENT;
            }
            connectClient();

        } else {
            AppLogger.log(this, "ServiceLocation", "onStartCommand() -> Intent nullo, richiama stopSelf()");
            ServiceLocation.stopLocationService(this);
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Replaces the list with every location profile whose position is not disabled. Returns false
     * when nothing remains, and in that case the list is left empty.
     */
    public boolean reloadPositions() {
        List<Profile> list = Profile.getLocationProfiles(getContentResolver(), true);
        mPosizioniList.clear();
        if (list != null) {
            for (Profile p : list) {
                if (!p.isPositionDisabled()) {
                    Position position = Position.fromProfile(this, p);
                    mPosizioniList.add(position);
                    AppLogger.log(this, "ServiceLocation", "mPosizioniList.size() -> " + mPosizioniList.size());
                }
            }
        }
        return !mPosizioniList.isEmpty();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLogger.log(this, "ServiceLocation", "onTaskRemoved()");
        // Removing the app's task does not end this service, but a restart is scheduled anyway.
        ServiceHandleEvents.scheduleRestart(this);
    }

    @Override
    public void onDestroy() {
        AppLogger.log(this, "ServiceLocation", "onDestroy()");
        super.onDestroy();
        // sInstance is cleared before disconnectClient runs, so static helpers called during
        // teardown already see no instance.
        sInstance = null;
        disconnectClient();
        if (!mStopRequested) {
            //Riavvia il service
            ServiceHandleEvents.scheduleRestart(this);
        }
    }
}
