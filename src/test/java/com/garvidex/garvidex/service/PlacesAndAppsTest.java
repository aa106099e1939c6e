/*
 * Checks place profiles and per-profile excluded apps end to end. The place form saves named
 * places and refuses one without a radius, and an EventLocation must keep its id and coordinates
 * through Java serialization. Geofence transitions are sent as broadcasts shaped like the location
 * service's, with the geofence parcelled to bytes. They are handled off the test thread, so the
 * tests poll the profile and ringer, or the uncaught-exception handler. On the apps screen, each
 * click on an app toggles a stored PackageName row for the profile.
 */
package com.garvidex.garvidex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.EngineFixture;
import com.garvidex.garvidex.activity.ActivityLocation;
import com.garvidex.garvidex.activity.ActivitySystemAppsList;
import com.garvidex.garvidex.calendar.EventLocation;
import com.garvidex.garvidex.calendar.PackageName;
import com.garvidex.garvidex.calendar.PlaceRepository;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.calendar.ScheduleItem;
import com.garvidex.garvidex.premium.R;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Place profiles and excluded apps: the place picker and the excluded-apps list from the
 * manifest, and geofence transitions through ServiceLocationHandler's manifest receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesAndAppsTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    private static void type(ActivityLocation screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void placeEnteredInThePickerIsStoredAndListedForTheProfileSpinner() {
        // Set before the activity is built so it is in force while the screen is created.
        ActivityLocation.setLocationMode(false);
        ActivityLocation screen = Robolectric.buildActivity(ActivityLocation.class).setup().get();
        type(screen, R.id.location_name, "Office");
        type(screen, R.id.location_latitude, "45.4642");
        type(screen, R.id.location_longitude, "9.19");
        type(screen, R.id.location_radius, "150");
        // Save reads the four fields; a finishing screen is how the test sees that the place was
        // accepted.
        screen.findViewById(R.id.location_save).performClick();

        assertTrue(screen.isFinishing());
        PlaceRepository office = PlaceRepository.findByName(app.getContentResolver(), "Office");
        // The stored latitude and radius come back as typed, 45.4642 and 150, compared within
        // 1e-9.
        assertEquals(45.4642, office.latitude, 1e-9);
        assertEquals(150, office.radius, 1e-9);
        assertTrue(PlaceRepository.getPlaceNames(app.getContentResolver(), app).contains("Office"));

        // A place without a radius is refused and nothing is stored.
        ActivityLocation second = Robolectric.buildActivity(ActivityLocation.class).setup().get();
        type(second, R.id.location_name, "Home");
        type(second, R.id.location_latitude, "45.0");
        type(second, R.id.location_longitude, "9.0");
        type(second, R.id.location_radius, "");
        second.findViewById(R.id.location_save).performClick();
        // A screen still open means the place was refused; the count stays 1, only Office.
        assertFalse(second.isFinishing());
        assertEquals(1, PlaceRepository.count(app.getContentResolver()));
    }

    @Test
    public void aPlaceWithItsCoordinatesSurvivesJavaSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Id 7, latitude, longitude, an 80 m radius and the internal scheduler type; the round
            // trip must give back the first four.
            out.writeObject(new EventLocation(7L, 45.4642, 9.19, 80, ScheduleItem.ScheduleType.INTERNAL_PROFILE_SCHEDULER));
        }
        EventLocation back;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            back = (EventLocation) in.readObject();
        }
        assertEquals(7L, back.getId());
        assertEquals(45.4642, back.getLatitude(), 1e-9);
        assertEquals(9.19, back.getLongitude(), 1e-9);
        assertEquals(80, back.getRadius(), 1e-9);
    }

    /**
     * Mimics the intent the location service sends. The geofence from toGeofence is written to a
     * Parcel and marshalled to bytes, then put in a list under the geofence_list extra beside the
     * transition code, and the intent goes explicitly to the BroadcastLocation receiver. The
     * parcel is recycled once its bytes are taken.
     */
    private Intent transition(EventLocation where, int transition) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) ServiceLocationHandler.toGeofence(where)).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        return new Intent(app, ServiceLocationHandler.BroadcastLocation.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    /** The transition is handled on a thread of its own: waits until the profile and ringer show it. */
    private boolean waitRunning(EngineFixture fx, long profileId, boolean running) throws InterruptedException {
        // A running profile is expected to have silenced the ringer, and a stopped one to have put
        // it back to normal.
        int ringer = running ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL;
        // Up to 250 rounds of 20 ms, about 5 s. The main looper is idled each round so work posted
        // to it runs. Returning false on timeout lets the caller's assertTrue fail instead of
        // hanging.
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (Profile.getById(app.getContentResolver(), profileId).isRunning() == running && fx.audio.getRingerMode() == ringer) {
                return true;
            }
        }
        return false;
    }

    /** The next service started whose class is the given one. */
    private Intent started(Class<?> service) {
        // Each call pops the next started service, so services of other classes ahead of the match
        // are dropped from the queue; an empty queue means failure.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + service.getName());
    }

    /** The place "Gym" (80 m), stored. */
    private PlaceRepository insertGym() {
        PlaceRepository gym = new PlaceRepository();
        gym.name = "Gym";
        gym.latitude = 45.4642;
        gym.longitude = 9.19;
        gym.radius = 80;
        PlaceRepository.insert(app.getContentResolver(), gym);
        return gym;
    }

    @Test
    public void aPlaceProfileIsWatchedFromItsStartAlarmAppliedAtItsPlaceAndEndedByLeavingOrItsStop() throws Exception {
        EngineFixture fx = new EngineFixture();
        // Fine and background location are granted so the place can be watched.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PlaceRepository gym = insertGym();
        Profile profile = fx.insertCurrentProfile("Workout");
        // The profile is tied to the gym by its id and saved before the start alarm runs.
        profile.setPlaceId(gym.id);
        Profile.update(app.getContentResolver(), profile);

        fx.runProfile(profile);

        // The start alarm leaves the profile switched on and unapplied, its place watched.
        assertTrue(Profile.getById(app.getContentResolver(), profile.getId()).isEnabled());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
        // Robolectric only records started services, so the location service the start alarm asked
        // for is taken from the queue and driven through create and one start command.
        Robolectric.buildService(ServiceLocationHandler.class, started(ServiceLocationHandler.class)).create().startCommand(0, 1);
        assertTrue(ServiceLocationHandler.isLocationActive(profile));
        // Built from the profile id and the gym, so the geofence sent below names this profile's
        // place.
        EventLocation where = EventLocation.fromEvent(profile.getId(), gym, ScheduleItem.ScheduleType.INTERNAL_PROFILE_SCHEDULER);

        // Entering applies the profile: it is running, the ringer is silent and its notification
        // is posted.
        app.sendBroadcast(transition(where, Geofence.GEOFENCE_TRANSITION_ENTER));
        assertTrue(waitRunning(fx, profile.getId(), true));
        assertNotNull(fx.posted(Profile.NOTIFICATION_ID));
        // Leaving stops the profile and restores the normal ringer.
        app.sendBroadcast(transition(where, Geofence.GEOFENCE_TRANSITION_EXIT));
        assertTrue(waitRunning(fx, profile.getId(), false));

        app.sendBroadcast(transition(where, Geofence.GEOFENCE_TRANSITION_ENTER));
        assertTrue(waitRunning(fx, profile.getId(), true));
        // Once the profile is inside the place again, its stop alarm ends it as well.
        fx.fire(fx.alarm("STOP_ALLARME_PROFILO@" + profile.getId()));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, fx.audio.getRingerMode());
        assertFalse(Profile.getById(app.getContentResolver(), profile.getId()).isRunning());
    }

    @Test
    public void aTransitionOfAPlaceProfileDeletedSinceIsLeftAlone() throws Exception {
        // Built only for the setup its constructor does; the reference is not kept.
        new EngineFixture();
        PlaceRepository gym = insertGym();
        // 4242 is an id with no stored profile, as the next assertion checks.
        EventLocation where = EventLocation.fromEvent(4242L, gym, ScheduleItem.ScheduleType.INTERNAL_PROFILE_SCHEDULER);
        assertNull(Profile.getById(app.getContentResolver(), 4242L));

        // the transitions are handled on threads of their own: what one of them throws is caught here
        Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A one-element array is used because the lambda can only capture an effectively final
        // variable; the handler records what any thread throws.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        try {
            app.sendBroadcast(transition(where, Geofence.GEOFENCE_TRANSITION_ENTER));
            app.sendBroadcast(transition(where, Geofence.GEOFENCE_TRANSITION_EXIT));
            // Up to 100 rounds of 20 ms, stopping early once something was thrown.
            for (int i = 0; i < 100 && thrown[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            // Restored in finally so other tests keep the previous handler even when a wait fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(thrown[0]);
    }

    @Test
    public void switchingAnInstalledAppOnStoresItForTheProfile() throws Exception {
        // A package labelled "Chat" is installed into Robolectric's package manager so the
        // screen's loader finds it.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        // The profile is stored first so ID_PROFILE names a real row.
        Profile profile = new Profile(app);
        profile.setName("Focus");
        Profile.insert(app.getContentResolver(), profile);

        ActivitySystemAppsList screen = Robolectric.buildActivity(ActivitySystemAppsList.class,
                new Intent(app, ActivitySystemAppsList.class).putExtra("ID_PROFILE", profile.getId())).setup().get();
        ListView list = screen.findViewById(R.id.system_apps_list);
        // The apps load on the loader's own thread.
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Finds the list row by package name; -1 remains if the app was not listed.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("com.example.chat".equals(((com.garvidex.garvidex.utility.InstalledAppLoader.AppInfo) list.getAdapter().getItem(i)).packageName)) {
                row = i;
            }
        }
        assertTrue(row >= 0);

        // The first click on the row switches the app on and stores one PackageName row.
        list.performItemClick(null, row, row);
        assertNotNull(PackageName.findByPackageName(app.getContentResolver(), profile.getId(), "com.example.chat"));
        assertEquals(1, PackageName.countForProfile(app.getContentResolver(), profile.getId()));
        // A fresh row view is built from the adapter, so its switch shows the stored state.
        SwitchCompat sw = list.getAdapter().getView(row, null, list).findViewById(R.id.switchCompat);
        assertTrue(sw.isChecked());

        // Switching it off again removes it.
        list.performItemClick(null, row, row);
        assertEquals(0, PackageName.countForProfile(app.getContentResolver(), profile.getId()));
    }
}
