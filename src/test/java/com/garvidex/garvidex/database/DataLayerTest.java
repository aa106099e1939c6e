/*
 * Exercises the app's content provider and the DatabaseHelper tables. Rows for profiles, places,
 * exception contacts and followed calendars are written and read back through the resolver, and
 * the constraint and unknown-URI errors are checked. A schema upgrade is also run on a hand-built
 * in-memory database. The upgrade test calls onUpgrade directly, so it does not touch the
 * provider's own database.
 */
package com.garvidex.garvidex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.garvidex.garvidex.calendar.CalendarToFollow;
import com.garvidex.garvidex.calendar.PlaceRepository;
import com.garvidex.garvidex.calendar.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The tables of DatabaseHelper through ContentProviderGarvidex, as the manifest registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The test application's resolver, which reaches the provider registered in the manifest.
     */
    private final ContentResolver cr = ApplicationProvider.getApplicationContext().getContentResolver();

    @Test
    public void rowsGoInAndComeBackThroughTheProvider() {
        // The two seeded profiles, switched off.
        List<Profile> seeded = Profile.getProfiles(cr, false);
        // A fresh database comes with two profiles, both switched off, and the first starts at
        // 22:00.
        assertEquals(2, seeded.size());
        assertEquals("22:00", seeded.get(0).getStartTime().toString());

        PlaceRepository place = new PlaceRepository();
        place.name = "Office";
        place.latitude = 45.46;
        place.longitude = 9.19;
        place.radius = 150;
        // The place is stored first so that its generated id can be set on the profile.
        PlaceRepository.insert(cr, place);
        Profile profile = new Profile((Context) ApplicationProvider.getApplicationContext());
        profile.setName("Meeting");
        profile.setPlaceId(place.id);
        Profile.insert(cr, profile);
        Profile read = Profile.getById(cr, profile.getId());
        assertEquals("Meeting", read.getName());
        // The place name comes back on the profile read by id, resolved from the stored place id.
        assertEquals("Office", read.getPlaceName());

        ContentValues contact = new ContentValues();
        contact.put("_idEvento", String.valueOf(profile.getId()));
        contact.put("persona", "Anna");
        contact.put("numeroContatto", "+39021234567");
        // The insert returns the new row's URI, which is then queried directly.
        Uri uri = cr.insert(ProviderUris.EXCEPTIONS_URI, contact);
        Cursor c = cr.query(uri, new String[]{"persona", "attivato"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Anna", c.getString(0));
        // "attivato" was not set on insert, yet it reads 1, so the stored row takes that value
        // without the caller supplying it.
        assertEquals(1, c.getInt(1));
        c.close();

        CalendarToFollow calendar = new CalendarToFollow();
        calendar.calendarId = "7";
        calendar.visible = true;
        calendar.name = "Work";
        calendar.type = CalendarToFollow.CalendarType.ANDROID_CALENDAR;
        CalendarToFollow.insert(cr, calendar);
        // Insert fills in the calendar's id, which is then used to read it back.
        assertEquals("Work", CalendarToFollow.getById(cr, calendar.id).name);
    }

    @Test
    public void aDuplicatePlaceNameIsRefused() {
        PlaceRepository place = new PlaceRepository();
        place.name = "Home";
        PlaceRepository.insert(cr, place);
        PlaceRepository again = new PlaceRepository();
        again.name = "Home";
        try {
            PlaceRepository.insert(cr, again);
            // If the second insert returns normally, this error fails the test; the catch below
            // takes only SQLiteConstraintException.
            throw new AssertionError("a second place with the same name was stored");
        } catch (SQLiteConstraintException expected) {
            // The refused insert leaves only the first place.
            assertEquals(1, PlaceRepository.count(cr));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownUriIsRefused() {
        // A table name the provider does not know, under its own authority.
        cr.query(Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/tbNothing"),
                null, null, null, null);
    }

    @Test
    public void theUpgradeTurnsWeekdayFlagsIntoARecurrenceRule() {
        // A version 9 database: tbEventi with its day bit mask, the tables later steps alter.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // SQLiteDatabase.create(null) on the line above opens an in-memory database, and these
        // statements give it the version 9 shape.
        db.execSQL("create table tbEventi (_id integer primary key AUTOINCREMENT, nomeEvento text not null,"
                + " oraInizio text not null, oraFine text not null, vibrazioneOnOff integer not null default 0,"
                + " WirelessOnOff integer not null default 0, bluetoothOnOff integer not null default 0,"
                + " attivato integer not null default 0, eseguito text not null default '0',"
                + " daysofweek integer not null default 0, id_luogo integer not null default 0,"
                + " dataOnOff integer not null default 0, inviaSms integer not null default 0,"
                + " disattivatoDaNotifica integer not null default 0)");
        // Later upgrade steps alter these tables, so they must exist for onUpgrade to run through.
        db.execSQL("create table tbCalendario (_id integer primary key AUTOINCREMENT, nome text)");
        db.execSQL("create table tbCalDaSeguire (_id integer primary key AUTOINCREMENT, _id_cal_da_seguire text)");
        db.execSQL("create table tbLuoghi (_id integer primary key AUTOINCREMENT, nome text UNIQUE not null,"
                + " latitude real not null, longitude real not null, raggio integer not null)");
        // Monday (bit 0) and Friday (bit 4).
        db.execSQL("insert into tbEventi (nomeEvento, oraInizio, oraFine, daysofweek) values ('Gym', '18:00', '19:00', 17)");
        // The Gym row's mask of 17 is 1 + 16, bits 0 and 4; this row has 0, so no day is set.
        db.execSQL("insert into tbEventi (nomeEvento, oraInizio, oraFine, daysofweek) values ('Once', '08:00', '09:00', 0)");

        // Runs every step from version 9 up to 15 on the hand-made database.
        new DatabaseHelper(ApplicationProvider.getApplicationContext()).onUpgrade(db, 9, 15);

        Cursor c = db.rawQuery("select nomeEvento, rrule from tbEventi order by _id", null);
        assertTrue(c.moveToNext());
        String rrule = c.getString(1);
        assertNotNull(rrule);
        // The bit mask has become a weekly rule that names Monday and Friday.
        assertTrue(rrule, rrule.startsWith("FREQ=WEEKLY") && rrule.contains("BYDAY=MO,FR"));
        assertTrue(c.moveToNext());
        // A row with no days set gets no rule.
        assertEquals(null, c.getString(1));
        c.close();
        db.close();
    }
}
