/*
 * Keeps a list of watched positions, one per profile that has a place, and mirrors that list into
 * Google Play geofences that send a broadcast on enter and exit. Static helpers build a start
 * intent from a profile's place, and onStartCommand adds that position and rebuilds every geofence
 * from the list. The service stops itself when no listed profile is enabled. Transitions reach
 * BroadcastLocation, which passes them to a new thread that loads the profile named by the
 * geofence request id and switches it on entry or off on exit. The static sInstance, set in
 * onCreate and cleared in onDestroy, is how the static helpers reach the live list; onDestroy
 * schedules a restart unless stopLocationService first set mStopRequested.
 */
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
import androidx.core.app.ActivityCompat;

import com.garvidex.garvidex.exceptions.AppException;
import com.garvidex.garvidex.exceptions.LocationPermissionException;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.calendar.EventLocation;
import com.garvidex.garvidex.calendar.Place;
import com.garvidex.garvidex.calendar.ScheduleItem;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.ServiceUtils;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.WhiteListLoader;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.calendar.PlaceRepository;
import com.garvidex.garvidex.calendar.Profile;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;
import java.util.List;

public class ServiceLocationHandler extends Service {

    /**
     * The live service, which static callers use to reach its list; it is null before onCreate and
     * after onDestroy, and then getInstance throws.
     */
    private static ServiceLocationHandler sInstance = null;
    /**
     * Watched positions in insertion order; contains, remove and indexOf all rely on EventLocation
     * equality. Each refresh turns the whole list into geofences, and an empty list stops the
     * service.
     */
    private final LinkedList<EventLocation> mPosizioniList = new LinkedList<>();
    /**
     * Scratch list that refreshGeofences clears and refills from mPosizioniList, so a refresh
     * carries no geofence for a position already removed.
     */
    private final LinkedList<Geofence> geofences = new LinkedList<>();
    /**
     * Set by stopLocationService before the stop request, so onDestroy can tell a requested stop
     * from one it should undo by scheduling a restart.
     */
    private boolean mStopRequested = false;

    /**
     * Built by createGoogleApiClient and set to null by disconnectClient, so the next
     * connectClient builds a fresh one.
     */
    private GoogleApiClient mClient;

    /**
     * Throws instead of returning null, so callers in this class wrap it in try/catch and read the
     * exception as "no live service".
     */
    public static ServiceLocationHandler getInstance() throws Exception {
        if (sInstance == null) {
            throw new Exception("ServiceLocationHandler -> sInstance == null");
        }
        return sInstance;
    }

    /**
     * The request id is the position id written as decimal text, which run() parses back into a
     * profile id. The radius is cast to long, which drops any fraction: a radius of 150.9 becomes
     * 150.
     */
    public static Geofence toGeofence(EventLocation p) {
        return new Geofence.Builder()
                .setRequestId(String.valueOf(p.getId()))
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
        // Every geofence goes into one request, so a single addGeofences call registers the whole
        // list.
        return new GeofencingRequest.Builder()
                // Notify device of a geofence enter event immediately if the device is already in the
                // geofence area.
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(ll)
                .build();
    }

    /**
     * The lint warning is silenced because hasLocationPermission is checked at runtime. Success or
     * failure of the registration arrives later through the listener objects; the exception covers
     * only the missing-permission case.
     */
    @SuppressLint("MissingPermission")
    private void addGeofences(GeofencingRequest request) throws LocationPermissionException {
        AppLogger.logInfo(this, "ServiceLocation", "Add Geofence");
        PendingIntent mGeofencePendingIntent = getGeofencePendingIntent();
        //Controllo Permessi
        if (hasLocationPermission()) {
            LocationServices.getGeofencingClient(this)
                    .addGeofences(request, mGeofencePendingIntent)
                    .addOnSuccessListener(new LocationSuccessListener(this))
                    .addOnFailureListener(new LocationFailureListener(this));
        } else {
            throw new LocationPermissionException();
        }
    }

    /**
     * Scans the running services for this class name. Any exception is logged and read as not
     * running.
     */
    public static boolean isServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                    Integer.MAX_VALUE)) {
                if (ServiceLocationHandler.class.getName().equals(
                        service.service.getClassName()))
                    return true;
            }
            return false;
        } catch (Exception e) {
            AppLogger.logError(context, "ServiceLocation", "isServiceRunning()", e, true);
        }
        return false;
    }

    /**
     * Returns false whenever there is no live instance or the lookup fails. The check depends on
     * EventLocation equality for one built from the place record and the profile id.
     */
    public static boolean containsPosition(Context context, Profile p) {
        try {
            // With no instance, getInstance throws and the catch turns that into false.
            return getInstance() != null && getInstance().mPosizioniList.contains(fromProfile(context, p));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the flag before asking the system to stop the service, so onDestroy skips its restart.
     * With no instance the flag can't be set and only a log line is written, but stopService is
     * still sent.
     */
    public static void stopLocationService(Context mContext) {
        try {
            getInstance().mStopRequested = true;
        } catch (Exception e) {
            AppLogger.logInfo(mContext, "ServiceLocation", "stopService()" + e.getMessage());
        }
        Intent i = new Intent(mContext, ServiceLocationHandler.class);
        mContext.stopService(i);
    }

    /**
     * Sends the place centre, the radius and the profile id as extras. onStartCommand accepts them
     * only when the id isn't -1, the LatLng is present and the radius isn't 0. A profile whose
     * place can't be found starts nothing.
     */
    public static void startLocation(final Context context, Profile p) {
        Place luogo = PlaceRepository.findById(context.getContentResolver(), p.getPlaceId());
        if (luogo != null) {
            Intent i = new Intent(context, ServiceLocationHandler.class);
            i.putExtra("LtdLngKey", new LatLng(luogo.latitude, luogo.longitude))
                    .putExtra("RadiusKey", (float) luogo.radius)
                    .putExtra("ProfiloKey", p.getId());
            context.startService(i);
        }
    }

    /**
     * Starts watching the place of a profile or calendar event, given its id.
     */
    public static void startLocation(final Context context, ScheduleItem.ScheduleType type, long id, Place luogo) {
        // A null place starts nothing. The id goes under the same key as a profile id, so
        // onStartCommand treats it as one.
        if (luogo != null) {
            Intent i = new Intent(context, ServiceLocationHandler.class);
            i.putExtra("LtdLngKey", new LatLng(luogo.latitude, luogo.longitude))
                    .putExtra("RadiusKey", (float) luogo.radius)
                    .putExtra("ProfiloKey", id);
            context.startService(i);
        }
    }

    /**
     * A switched-on profile tied to a place needs its place watched.
     */
    public static boolean isLocationRequired(Profile p) {
        return p.hasPlace() && p.isEnabled();
    }

    /**
     * Whether the item's position is among the watched ones (positions are equal by id).
     */
    public static boolean isLocationActive(ScheduleItem item) {
        try {
            // With no live service, getInstance throws, which is read here as false.
            return getInstance().mPosizioniList.contains(EventLocation.forId(item.getId()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds the profile's position the same way onStartCommand handles extras, but takes the centre
     * and radius from the stored place. If the place lookup fails, the whole service is stopped
     * rather than this position being skipped.
     */
    private void addPositionToList(Profile p) {
        Place luogo = PlaceRepository.findById(getContentResolver(), p.getPlaceId());
        if (luogo != null) {
            EventLocation posizione = EventLocation.fromEvent(p.getId(), luogo, ScheduleItem.ScheduleType.INTERNAL_PROFILE_SCHEDULER);
            // Trace: a new position for a current profile is added and the geofences are
            // refreshed. An already listed position only triggers a refresh. A position that isn't
            // listed, for a profile that isn't current, is only logged, and the geofences stay as
            // they are.
            if (!mPosizioniList.contains(posizione) && p.isCurrent(true)) {
                mPosizioniList.add(posizione);
                AppLogger.logInfo(this, "ServiceLocation", "mPosizioniList.size() -> " + mPosizioniList.size());
                refreshGeofences();
            } else if (mPosizioniList.contains(posizione)) {
                AppLogger.logInfo(this, "ServiceLocation", "onStartCommand() -> posizione già presente nella lista!!");
                refreshGeofences();
            } else if (!p.isCurrent(true)) {
                AppLogger.logInfo(this, "ServiceLocation", "onStartCommand() -> profilo non corrente!!");
            }
        } else {
            AppLogger.logInfo(this, "ServiceLocation", "addPositionToList() -> luogo = null -> stopSelf()");
            ServiceLocationHandler.stopLocationService(this);
        }
    }

    /**
     * Removes the item's position from the live list, then stops the service if nothing is left or
     * re-registers geofences for the remaining positions. If the position wasn't listed, the list
     * is rebuilt from the stored location profiles instead.
     */
    public static void deletePosition(Context context, ScheduleItem p) {
        try {
            if (ServiceLocationHandler.getInstance() != null || ServiceLocationHandler.isServiceRunning(context)) {
                EventLocation position = EventLocation.forId(p.getId());
                // A position built from the id alone is matched through EventLocation equality;
                // exist is false when nothing matched.
                boolean exist = ServiceLocationHandler.getInstance().mPosizioniList.remove(position);
                AppLogger.logInfo(context, "ServiceLocation", "mPosizioniList.size() -> " + ServiceLocationHandler.getInstance().mPosizioniList.size());
                if (!exist) {
                    //Posizione non trovata: ricarica la lista delle posizioni dal database
                    if (!ServiceLocationHandler.getInstance().reloadPositions()) {
                        AppLogger.logInfo(context, "ServiceLocation", "deletePosition() - > Poszione non presente nella lista");
                    }
                }
                AppLogger.logInfo(context, "ServiceLocation", "deletePosition: " + position.toString());
                //Disattivare la notifica persistente nella status bar
                NotificationHelper.cancelOutOfPositionNotification(context, position.getId());
                // An empty list needs no geofences. Stopping through stopLocationService sets
                // mStopRequested, so onDestroy won't schedule a restart.
                if (ServiceLocationHandler.getInstance().mPosizioniList.isEmpty()) {
                    AppLogger.logInfo(context, "ServiceLocation", "Lista vuota -> stop service!!!");
                    ServiceLocationHandler.stopLocationService(context);
                } else {
                    getInstance().refreshGeofences();
                }
            } else {
                AppLogger.logInfo(context, "ServiceLocation", "deletePosition() - > getInstance == null!!! Riavvio service");
                ServiceEventsHandler.scheduleRestart(context);
            }
        } catch (Exception e) {
            // Any exception, including one from getInstance when there is no instance, lands here.
            // This sends a plain stopService without setting mStopRequested, so a live instance's
            // onDestroy then schedules a restart.
            AppLogger.logInfo(context, "ServiceLocation", "deletePosition() - > Errore: riavvio service -> " + e.getMessage());
            context.stopService(new Intent(context, ServiceLocationHandler.class));

        }
    }

    /**
     * Rebuilds the registration from scratch. Everything tied to the shared PendingIntent is
     * removed first, then one geofence per listed position is added in one request.
     */
    private void refreshGeofences() {
        if (!mPosizioniList.isEmpty()) {
            geofences.clear();
            removeGeofences();
            for (EventLocation p : mPosizioniList) {
                Geofence g = ServiceLocationHandler.toGeofence(p);
                geofences.add(g);
            }
            GeofencingRequest request = buildGeofencingRequest(geofences);
            try {
                addGeofences(request);
            } catch (LocationPermissionException e) {
                // Without location permission, all location profiles are disabled, the user gets a
                // notification, and the service stops with mStopRequested set, so no restart
                // follows.
                AppLogger.logError(this, "ServiceLocation", "onConnected()", e, true);
                Profile.disableLocationProfiles(this);
                NotificationHelper.showLocationPermissionNotification(this, R.string.string_msg_notif_location_permission_not_allowed);
                stopLocationService(this);
            }
        } else {
            // Callers that empty the list therefore also end the service.
            AppLogger.logInfo(this, "ServiceLocation", "refreshGeofence() -> mPosizioniList is Empty");
            stopLocationService(this);
        }
    }

    /**
     * Unregisters every geofence tied to the shared PendingIntent; the outcome is only logged.
     */
    private void removeGeofences() {
        PendingIntent mGeofencePendingIntent = getGeofencePendingIntent();
        LocationServices.getGeofencingClient(this)
                .removeGeofences(mGeofencePendingIntent)
                .addOnSuccessListener(aVoid -> AppLogger.logInfo(this, "ServiceLocation", "Remove Geofences Result OK"))
                .addOnFailureListener(e -> AppLogger.logInfo(this, "ServiceLocation", "Remove Geofences error: " + e.getMessage()));
    }

    /**
     * The same request code and target are used every time, so add and remove always refer to the
     * same PendingIntent. This is what lets removeGeofences clear everything registered earlier.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(this, BroadcastLocation.class);
        //PendingIntent.FLAG_UPDATE_CURRENT indicates that if the described PendingIntent already exists, then keep it but replace its extra data with what is in this new Intent.
        return PendingIntent.getBroadcast(this, 158930, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Either fine or coarse location permission counts as granted.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public EventLocation getPosition(Profile p) {
        // indexOf returns -1 when no position matches, and get(-1) then throws
        // IndexOutOfBoundsException; handleExit catches that.
        return mPosizioniList.get(mPosizioniList.indexOf(fromProfile(this, p)));
    }

    /**
     * The profile's position: its place's centre and radius under the profile id.
     */
    static EventLocation fromProfile(Context context, Profile p) {
        return EventLocation.fromEvent(p.getId(), PlaceRepository.findById(context.getContentResolver(), p.getPlaceId()), ScheduleItem.ScheduleType.INTERNAL_PROFILE_SCHEDULER);
    }

    /**
     * Target of the geofence PendingIntent. onReceive returns at once, and the database lookups
     * and profile toggling run on a new thread.
     */
    public static class BroadcastLocation extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Thread(new GeofenceTransitionRunnable(context, intent)).start();
        }
    }

    /**
     * Handles one geofence broadcast. It reads the first triggering geofence's request id as a
     * profile id, loads that profile and dispatches to handleEnter or handleExit.
     */
    private static class GeofenceTransitionRunnable implements Runnable {

        final Intent intent;
        final Context context;

        GeofenceTransitionRunnable(Context context, Intent intent) {
            this.intent = intent;
            this.context = context;
        }

        /**
         * Maps the three geofencing status codes to text for the log.
         */
        static String getGeofenceErrorMessage(int errorCode) {
            switch (errorCode) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    return "GeoFence not available";
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    return "Too many GeoFences";
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    return "Too many pending intents";
                default:
                    return "Unknown error";
            }
        }

        /**
         * On exit, a running profile is switched off through toggleProfile. If that throws, the
         * profile is disabled, saved and location watching is stopped.
         */
        static void handleExit(Profile profilo, Context context) {
            // Same monitor as the static synchronized handleEnter, so enter and exit handling from
            // concurrent broadcasts run one at a time.
            synchronized (GeofenceTransitionRunnable.class) {
                if (profilo.isRunning()) {
                    boolean check = false;
                    try {
                        check = ServiceEventsHandler.toggleProfile(context, false, profilo, true, true);
                    } catch (AppException e1) {
                        AppLogger.logInfo(context, "ServiceLocation", e1.getMessage());
                        profilo.setEnabled(false);
                        profilo.update(context, true);
                        ServiceLocationHandler.stopLocationService(context);
                        check = true;
                    }
                    // check is true when toggleProfile returned true, or after a failed toggle
                    // disabled the profile; in both cases the events service is stopped.
                    if (check) {
                        ServiceEventsHandler.stopService(context);
                    }
                }

                //Mostra il dialog della posizione una sola volta
                try {
                    // The alert flag is stored per position id. The notification is shown only
                    // while the flag is unset, and setting it right after keeps later exits quiet.
                    // With no live service, or with the position missing from the list, the
                    // notification is skipped.
                    if (!EventLocation.isAlertDisplayed(context, ServiceLocationHandler.getInstance().getPosition(profilo).getId())) {
                        NotificationHelper.showOutOfPositionNotification(context, profilo);
                        EventLocation.setAlertDisplayed(context, ServiceLocationHandler.getInstance().getPosition(profilo).getId(), true);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }

        /**
         * Entry work runs only when the events service is stopped or the ringer is normal;
         * otherwise only the whitelist and notification steps at the end run. A running profile
         * first has its services re-enabled; then an enabled profile is toggled on, and on success
         * the events service is started with the profile event action.
         */
        static synchronized void handleEnter(Profile profilo, Context context) {
            if (!ServiceEventsHandler.isServiceRunning(context) || ServiceUtils.isRingerNormal(context)) {
                if (profilo.isRunning()) {
                    try {
                        AppLogger.logInfo(context, "ServiceLocation", "Riabilita servizi ...");
                        profilo.reenableServices(context);
                    } catch (AppException e1) {
                        AppLogger.logInfo(context, "ServiceLocation", e1.getMessage());
                        profilo.setEnabled(false);
                        profilo.update(context, true);
                        ServiceLocationHandler.stopLocationService(context);
                    }
                }
                AppLogger.logInfo(context, "ServiceLocation", "Avvia servizio perchè siamo nel raggio della posizione scelta");
                // After a failed re-enable above, setEnabled(false) makes this false, so the
                // toggle is skipped.
                if (profilo.isEnabled()) {
                    boolean check = false;
                    try {
                        check = ServiceEventsHandler.toggleProfile(context, true, profilo, true, true);
                    } catch (AppException e) {
                        AppLogger.logInfo(context, "ServiceLocation", e.getMessage());
                        profilo.setEnabled(false);
                        profilo.update(context, true);
                        ServiceLocationHandler.stopLocationService(context);
                    }

                    if (check) {
                        ServiceEventsHandler.startEventService(context, "com.garvidex.garvidex.intent.action.start.from.profile.event", profilo);
                    }
                }
            }
            // Runs on every entry, whichever branch was taken: the whitelist is rebuilt for this
            // profile and its out-of-position notification is cleared.
            WhiteListLoader.createWhiteList(context, ScheduleItem.ScheduleType.INTERNAL_PROFILE_SCHEDULER, profilo);
            NotificationHelper.cancelOutOfPositionNotification(context, profilo.getId());
        }

        @Override
        public void run() {
            AppLogger.logInfo(context, "ServiceLocation", "Start Routine Geofence Transition");
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            String geofencingId = null;
            long idProfilo;
            try {
                // Only the first triggering geofence is handled. An empty list or a non-numeric id
                // is logged and ends the run.
                geofencingId = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
                idProfilo = Long.parseLong(geofencingId);
            } catch (Exception e) {
                AppLogger.logError(context, "ServiceLocation", "GeofenceTransition: Cannot retrieve id profilo, id: " + geofencingId, e, true);
                return;
            }
            // Null when the profile has been deleted: its transition is then left alone.
            Profile profilo = Profile.getById(context.getContentResolver(), idProfilo);
            // The profile is looked up before the error check, so an error event for a deleted
            // profile isn't logged either.
            if (profilo == null) return;

            // For an error event, the error text is logged and no transition is handled.
            if (geofencingEvent.hasError()) {
                String errorMessage = GeofenceTransitionRunnable.getGeofenceErrorMessage(geofencingEvent.getErrorCode());
                AppLogger.logInfo(context, "ServiceLocation", errorMessage);
                return;
            }
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // toGeofence registers only enter and exit, and any other transition value passes
                // through with nothing done.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    AppLogger.logInfo(context, "ServiceLocation", "handlerGeofenceTrasition() -> GEOFENCE_TRANSITION_ENTER");
                    GeofenceTransitionRunnable.handleEnter(profilo, context);
                } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    AppLogger.logInfo(context, "ServiceLocation", "handlerGeofenceTrasition() -> GEOFENCE_TRANSITION_EXIT");
                    GeofenceTransitionRunnable.handleExit(profilo, context);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onStartCommand, so the static helpers reach this instance from then on.
        sInstance = this;
        AppLogger.logInfo(this, "ServiceLocation", "onCreate()");
        createGoogleApiClient();
    }

    public void createGoogleApiClient() {
        //Create Google Api Istance
        AppLogger.logInfo(this, "ServiceLocation", "Create Google Api istance");
        // The client is built only once per instance; its connection callbacks only log.
        if (mClient == null) {
            mClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(
                    new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            AppLogger.logInfo(ServiceLocationHandler.this, "ServiceLocation", "GoogleApiClient connected");
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                AppLogger.logInfo(ServiceLocationHandler.this, "ServiceLocation", "Connection Suspended, cause: network lost");
                            } else {
                                AppLogger.logInfo(ServiceLocationHandler.this, "ServiceLocation", "Connection Suspended, cause: service disconnected");
                            }
                        }
                    }
            ).addOnConnectionFailedListener(this::showConnectionError)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    final void handleLocationFailure(Exception e) {
        AppLogger.logInfo(this, "ServiceLocation", "Add Geofences error: " + e.getMessage());
    }

    final void handleGeofencesAdded(Void result) {
        AppLogger.logInfo(this, "ServiceLocation", "Add Geofences Result OK");
    }

    /**
     * A failed connection opens ActivityMain in a fresh task, carrying the ConnectionResult and
     * the id of the last listed position. getLast throws NoSuchElementException when the list is
     * empty.
     */
    final void showConnectionError(ConnectionResult connectionResult) {
        //Connection Failed, spawn error dialog
        AppLogger.logInfo(this, "ServiceLocation", "Connection Failed: " + connectionResult.getErrorMessage());
        AppLogger.logInfo(this, "ServiceLocation", connectionResult.toString());
        Intent errorDialog = new Intent(this, ActivityMain.class);
        errorDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        errorDialog.putExtra("connectionResult", connectionResult);
        errorDialog.putExtra("idProfilo", mPosizioniList.getLast().getId());
        startActivity(errorDialog);
    }

    /**
     * Does nothing without a client. Otherwise, connected, connecting or not yet connected, the
     * geofences are removed first and the client is dropped, so the next connect builds a new one.
     */
    public void disconnectClient() {
        if (mClient != null) {
            removeGeofences();
            mClient.disconnect();
            mClient = null;
        }
    }

    public void connectClient() {
        // An existing client is connected only if it isn't already connected. Otherwise
        // createGoogleApiClient sets mClient before connect is called.
        if (mClient != null) {
            if (!mClient.isConnected()) {
                mClient.connect();
            }
        } else {
            createGoogleApiClient();
            mClient.connect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logInfo(this, "ServiceLocation", "onStartCommand()");
        Profile newProfilo;
        if (intent != null) {
            // A stored id of -1 or a radius of 0 counts as missing. For example, a place with
            // radius 0 sends the intent to the action branch.
            if (intent.getExtras() != null &&
                    intent.getLongExtra("ProfiloKey", -1) != -1 &&
                    intent.getParcelableExtra("LtdLngKey") != null &&
                    intent.getFloatExtra("RadiusKey", 0) != 0) {

                long idProfilo = intent.getLongExtra("ProfiloKey", -1);
                LatLng coordinate = intent.getParcelableExtra("LtdLngKey");
                float raggio = intent.getFloatExtra("RadiusKey", 0);
                newProfilo = Profile.getById(this.getContentResolver(), idProfilo);
                // Built from the extras, not from the stored place, so it holds the place as it
                // was when the intent was made.
                EventLocation p = new EventLocation(idProfilo, raggio, coordinate, ScheduleItem.ScheduleType.INTERNAL_PROFILE_SCHEDULER);
                if (!mPosizioniList.contains(p) && newProfilo != null && newProfilo.isCurrent(true)) {
                    mPosizioniList.add(p);
                    AppLogger.logInfo(this, "ServiceLocation", "mPosizioniList.size() -> " + mPosizioniList.size());
                    //Aggiorna i geofence con la lista delle posizioni
                    refreshGeofences();
                } else if (mPosizioniList.contains(p)) {
                    AppLogger.logInfo(this, "ServiceLocation", "onStartCommand() -> posizione già presente nella lista!!");
                    //Aggiorna i geofence con la lista delle posizioni
                    refreshGeofences();
                } else if (newProfilo == null || !newProfilo.isCurrent(true)) {
                    AppLogger.logInfo(this, "ServiceLocation", "onStartCommand() -> profilo nullo o non corrente!!");
                }

            } else if (intent.getAction() != null) {
                // The action is parsed as a profile id; a non-numeric action throws
                // NumberFormatException out of onStartCommand.
                long idProfilo = Long.parseLong(intent.getAction());
                newProfilo = Profile.getById(this.getContentResolver(), idProfilo);
                if (newProfilo != null) {
                    addPositionToList(newProfilo);
                } else {
                    AppLogger.logInfo(this, "ServiceLocation", "onStartCommand() -> newProfilo = null -> stopSelf()");
                    ServiceLocationHandler.stopLocationService(this);
                    return START_REDELIVER_INTENT;
                }
            } else {
                AppLogger.logInfo(this, "ServiceLocation", "onStartCommand() -> intent senza Extra e senza Action -> stopSelf()");
                ServiceLocationHandler.stopLocationService(this);
                return START_REDELIVER_INTENT;
            }
            // esisteProfilo starts true and turns false once any listed position belongs to an
            // existing, enabled profile. For example, a list of one disabled profile and one
            // deleted profile leaves it true, and the service stops.
            boolean esisteProfilo = true;
            for (EventLocation position : mPosizioniList) {
                Profile profilo = Profile.getById(this.getContentResolver(), position.getId());
                if (profilo != null) {
                    if (profilo.isEnabled()) {
                        esisteProfilo = false;
                    }
                }

            }
            if (esisteProfilo) {
                AppLogger.logInfo(this, "ServiceLocation", "onStartCommand() -> Non Esiste nessun profilo attivo, per cui, il servizio viene arrestato -> stopSelf()");
                ServiceLocationHandler.stopLocationService(this);
                return START_REDELIVER_INTENT;
            }
            // Reached only when at least one listed profile is enabled.
            connectClient();

        } else {
            AppLogger.logInfo(this, "ServiceLocation", "onStartCommand() -> Intent nullo, richiama stopSelf()");
            ServiceLocationHandler.stopLocationService(this);
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Replaces the whole list but doesn't touch the geofences; deletePosition refreshes them
     * afterwards. A null result from getLocationProfiles leaves the list empty, and the method
     * returns whether anything is listed.
     */
    public boolean reloadPositions() {
        List<Profile> list = Profile.getLocationProfiles(getContentResolver(), true);
        mPosizioniList.clear();
        if (list != null) {
            for (Profile p : list) {
                if (!p.isPositionDisabled()) {
                    EventLocation position = fromProfile(this, p);
                    mPosizioniList.add(position);
                    AppLogger.logInfo(this, "ServiceLocation", "mPosizioniList.size() -> " + mPosizioniList.size());
                }
            }
        }
        return !mPosizioniList.isEmpty();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLogger.logInfo(this, "ServiceLocation", "onTaskRemoved()");
        // Removing the app's task schedules a restart through ServiceEventsHandler; this method
        // doesn't stop the service itself.
        ServiceEventsHandler.scheduleRestart(this);
    }

    @Override
    public void onDestroy() {
        AppLogger.logInfo(this, "ServiceLocation", "onDestroy()");
        super.onDestroy();
        // Cleared before disconnecting, so static helpers stop reaching this instance;
        // disconnectClient also unregisters the geofences.
        sInstance = null;
        disconnectClient();
        if (!mStopRequested) {
            //Riavvia il service
            ServiceEventsHandler.scheduleRestart(this);
        }
    }
}
