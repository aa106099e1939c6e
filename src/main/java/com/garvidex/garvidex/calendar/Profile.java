/*
 * Maps rows of the profile table (read through the join view that adds the place name) and works
 * out when a profile runs from its daily HH:mm start and end plus an optional RRULE. findWindow is
 * the core: isCurrent, getDayLabel, schedule, scheduleNext, isRunnable and computeNextTime all
 * work from the window it returns. schedule sets start and stop alarms keyed on the id, while
 * tryRun broadcasts the start action at once. active is the on/off switch saved through update;
 * running ("eseguito", stored as the text "1" or "0") tells whether the profile is applied now,
 * and setActive and applyState both write it. For parcelling, a copy is written with
 * writeSerializable and read back through the copy constructor.
 */
package com.garvidex.garvidex.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;

import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.customException.DtEndNotValidException;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.exceptions.AppException;
import com.garvidex.garvidex.iCalendar.EventRecurrence;
import com.garvidex.garvidex.iCalendar.RecurrenceFormatter;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.ServiceUtils;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A profile of the profiles tab: a row of tbEventi (read through the profiliJoinLuoghi view,
 * which adds the place name). It silences the phone every day its RRULE gives, or once when it
 * has none, from its start time to its end time; an end time not after the start ends on the
 * next day. Its start and stop alarms go to BroadcastAlarmsHandler with the action
 * "START_ALLARME_PROFILO@id" / "STOP_ALLARME_PROFILO@id".
 */
public class Profile extends ScheduleItem implements Parcelable {

    /**
     * Action prefixes; the profile id is appended after "@" so each profile gets its own intents.
     */
    public static final String START_CATEGORY = "START_ALLARME_PROFILO";
    public static final String STOP_CATEGORY = "STOP_ALLARME_PROFILO";
    /** Id of the notification shown while a profile runs. */
    public static final int NOTIFICATION_ID = 18189;

    /**
     * A fixed 24 hours, used for the day shifts in findWindow.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * A time of day, stored as "HH:mm" in tbEventi.
     */
    public static final class TimeOfDay implements java.io.Serializable {
        private int hour;
        private int minute;

        TimeOfDay(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        /**
         * Splits on ":" and trims. Example: " 7:05" gives 7 and 5. Text without a colon, or with
         * parts that are not numbers, throws.
         */
        static TimeOfDay parse(String text) {
            String[] parts = text.split(":");
            return new TimeOfDay(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        }

        public void setTime(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        /**
         * Example: 22:30 gives 1350.
         */
        int minutesOfDay() {
            return hour * 60 + minute;
        }

        /**
         * Examples: 0:15 gives "12:15 AM", 12:00 gives "12:00 PM", 13:05 gives "1:05 PM".
         */
        public String to12HourString() {
            int h = hour % 12 == 0 ? 12 : hour % 12;
            return String.format(Locale.US, "%d:%02d %s", h, minute, hour < 12 ? "AM" : "PM");
        }

        @NonNull
        @Override
        public String toString() {
            // Zero-padded, e.g. "07:05"; this is the form toValues stores and parse reads back.
            return String.format(Locale.US, "%02d:%02d", hour, minute);
        }
    }

    private String name;
    private TimeOfDay startTime;
    private TimeOfDay endTime;
    private boolean vibrate;
    private boolean wifiOff;
    private boolean bluetoothOff;
    private boolean dataOff;
    private boolean sendSms;
    private boolean blockCalls;
    private boolean running;
    private boolean disabledFromNotification;
    private boolean endWithAlarm;
    private boolean paused;
    private long placeId;
    private String placeName;
    private String smsText;
    /**
     * The date the runs count from; 0 means none, and findWindow then falls back to yesterday.
     */
    private long startMillis;
    /**
     * Empty or null makes the profile a one-off.
     */
    private String rrule;

    /**
     * A new profile: from the next full hour for one hour, switched off.
     */
    public Profile(Context context) {
        // Example: at 23:40 hour is 0, so the run is 00:00–01:00. At 22:10 it is 23:00–00:00,
        // which findWindow treats as ending on the next day.
        Calendar now = Calendar.getInstance();
        int hour = (now.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        id = -1;
        name = "";
        startTime = new TimeOfDay(hour, 0);
        endTime = new TimeOfDay((hour + 1) % 24, 0);
        // The SMS text starts from the default resource string.
        smsText = context.getString(R.string.string_corpo_sms);
        placeName = null;
    }

    /**
     * The times are copied into new TimeOfDay objects, so editing the copy leaves the original
     * unchanged.
     */
    public Profile(Profile other) {
        id = other.id;
        active = other.active;
        label = other.label;
        note = other.note;
        scheduledTime = other.scheduledTime;
        name = other.name;
        startTime = new TimeOfDay(other.startTime.hour, other.startTime.minute);
        endTime = new TimeOfDay(other.endTime.hour, other.endTime.minute);
        vibrate = other.vibrate;
        wifiOff = other.wifiOff;
        bluetoothOff = other.bluetoothOff;
        dataOff = other.dataOff;
        sendSms = other.sendSms;
        blockCalls = other.blockCalls;
        running = other.running;
        disabledFromNotification = other.disabledFromNotification;
        endWithAlarm = other.endWithAlarm;
        paused = other.paused;
        placeId = other.placeId;
        placeName = other.placeName;
        smsText = other.smsText;
        startMillis = other.startMillis;
        rrule = other.rrule;
    }

    /**
     * Reads the row the cursor is on, from tbEventi or from the profiliJoinLuoghi view.
     */
    public Profile(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow("_id"));
        name = c.getString(c.getColumnIndexOrThrow("nomeEvento"));
        startTime = TimeOfDay.parse(c.getString(c.getColumnIndexOrThrow("oraInizio")));
        endTime = TimeOfDay.parse(c.getString(c.getColumnIndexOrThrow("oraFine")));
        vibrate = c.getInt(c.getColumnIndexOrThrow("vibrazioneOnOff")) == 1;
        wifiOff = c.getInt(c.getColumnIndexOrThrow("WirelessOnOff")) == 1;
        bluetoothOff = c.getInt(c.getColumnIndexOrThrow("bluetoothOnOff")) == 1;
        active = c.getInt(c.getColumnIndexOrThrow("attivato")) == 1;
        // eseguito is compared as text with "1", the way toValues and setRunning write it.
        running = "1".equals(c.getString(c.getColumnIndexOrThrow("eseguito")));
        placeId = c.getLong(c.getColumnIndexOrThrow("id_luogo"));
        dataOff = c.getInt(c.getColumnIndexOrThrow("dataOnOff")) == 1;
        sendSms = c.getInt(c.getColumnIndexOrThrow("inviaSms")) == 1;
        disabledFromNotification = c.getInt(c.getColumnIndexOrThrow("disattivatoDaNotifica")) == 1;
        blockCalls = c.getInt(c.getColumnIndexOrThrow("bloccaChiamataInArrivo")) == 1;
        smsText = c.getString(c.getColumnIndexOrThrow("testoSms"));
        int startIndex = c.getColumnIndexOrThrow("dataStartMillis");
        // A null start date becomes 0, meaning no start date.
        startMillis = c.isNull(startIndex) ? 0 : c.getLong(startIndex);
        rrule = c.getString(c.getColumnIndexOrThrow("rrule"));
        endWithAlarm = c.getInt(c.getColumnIndexOrThrow("endWithAlarm")) == 1;
        paused = c.getInt(c.getColumnIndexOrThrow("pause")) == 1;
        // getColumnIndex gives -1 when the column is absent, as in a plain table row, so the place
        // name stays null.
        int placeIndex = c.getColumnIndex("nome");
        placeName = placeIndex >= 0 ? c.getString(placeIndex) : null;
        label = name;
    }

    private Profile(Parcel in) {
        // Reads back the copy that writeToParcel wrote.
        this((Profile) in.readSerializable());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A copy is written, not this object itself.
        dest.writeSerializable(new Profile(this));
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel source) {
            return new Profile(source);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    //<editor-fold desc="Rows">

    public static Uri getContentUri(long id) {
        return ContentUris.withAppendedId(ProviderUris.EVENTS_URI, id);
    }

    /**
     * _id is not written, and neither is the place name, which comes from the view.
     */
    ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("nomeEvento", name);
        values.put("oraInizio", startTime.toString());
        values.put("oraFine", endTime.toString());
        values.put("vibrazioneOnOff", vibrate ? 1 : 0);
        values.put("WirelessOnOff", wifiOff ? 1 : 0);
        values.put("bluetoothOnOff", bluetoothOff ? 1 : 0);
        values.put("attivato", active ? 1 : 0);
        values.put("eseguito", running ? "1" : "0");
        values.put("id_luogo", placeId);
        values.put("dataOnOff", dataOff ? 1 : 0);
        values.put("inviaSms", sendSms ? 1 : 0);
        values.put("disattivatoDaNotifica", disabledFromNotification ? 1 : 0);
        values.put("bloccaChiamataInArrivo", blockCalls ? 1 : 0);
        // A null SMS text is stored as an empty string.
        values.put("testoSms", smsText == null ? "" : smsText);
        values.put("dataStartMillis", startMillis);
        values.put("rrule", rrule);
        values.put("endWithAlarm", endWithAlarm ? 1 : 0);
        values.put("pause", paused ? 1 : 0);
        return values;
    }

    public static CursorLoader createLoader(Context context) {
        // Reads through the join view, sorted by the column name the preferences give.
        return new CursorLoader(context, ProviderUris.PROFILE_PLACES_URI, null, null, null,
                AppPreferences.getEventName(context));
    }

    /**
     * Inserts the profile and gives it the new row's id.
     */
    public static Profile insert(ContentResolver cr, Profile profile) {
        Uri uri = cr.insert(ProviderUris.EVENTS_URI, profile.toValues());
        // When no id comes back, the profile keeps its old id.
        if (uri != null && uri.getPathSegments().size() > 1) {
            profile.id = ContentUris.parseId(uri);
        }
        return profile;
    }

    public static boolean update(ContentResolver cr, Profile profile) {
        return cr.update(getContentUri(profile.id), profile.toValues(), null, null) == 1;
    }

    public static boolean delete(ContentResolver cr, Profile profile) {
        return cr.delete(getContentUri(profile.id), null, null) == 1;
    }

    public static boolean isTableEmpty(ContentResolver cr) {
        // Only _id is fetched; a null cursor counts as empty.
        Cursor c = cr.query(ProviderUris.EVENTS_URI, new String[]{"_id"}, null, null, null);
        if (c == null) {
            return true;
        }
        boolean empty = c.getCount() == 0;
        c.close();
        return empty;
    }

    private static List<Profile> query(ContentResolver cr, String selection, String... args) {
        List<Profile> list = new ArrayList<>();
        // Reads through the join view so the place name is filled in; rows come unsorted.
        Cursor c = cr.query(ProviderUris.PROFILE_PLACES_URI, null, selection, args, null);
        if (c != null) {
            while (c.moveToNext()) {
                list.add(new Profile(c));
            }
            c.close();
        }
        return list;
    }

    private static Profile first(ContentResolver cr, String selection, String... args) {
        List<Profile> list = query(cr, selection, args);
        return list.isEmpty() ? null : list.get(0);
    }

    public static Profile getById(ContentResolver cr, long id) {
        return first(cr, "_id=?", String.valueOf(id));
    }

    public static Profile getProfileByUri(ContentResolver cr, Uri uri) {
        return getById(cr, ContentUris.parseId(uri));
    }

    /**
     * All profiles, or only the switched-on ones.
     */
    public static List<Profile> getProfiles(ContentResolver cr, boolean enabledOnly) {
        return enabledOnly ? query(cr, "attivato=1") : query(cr, null);
    }

    /**
     * Profiles tied to a place, or only the switched-on ones of them.
     */
    public static List<Profile> getLocationProfiles(ContentResolver cr, boolean enabledOnly) {
        return enabledOnly ? query(cr, "id_luogo>0 and attivato=1") : query(cr, "id_luogo>0");
    }

    /**
     * The profile that is running now (applied to the phone), or null.
     */
    public static Profile getRunningProfile(ContentResolver cr) {
        // Quoted, because the flag is stored as text.
        return first(cr, "eseguito='1'");
    }

    public static boolean hasExecutedProfile(ContentResolver cr) {
        return getRunningProfile(cr) != null;
    }

    public static boolean hasActiveProfiles(ContentResolver cr) {
        return !query(cr, "attivato=1").isEmpty();
    }

    /**
     * The profiles whose time window covers now, or only the switched-on ones of them.
     */
    public static List<ScheduleItem> getActiveCurrentProfiles(Context context, boolean enabledOnly) {
        List<ScheduleItem> list = new ArrayList<>();
        for (Profile p : getProfiles(context.getContentResolver(), enabledOnly)) {
            // isCurrent(false) treats the end minute as outside the run.
            if (p.isCurrent(false)) {
                list.add(p);
            }
        }
        return list;
    }

    public static void rescheduleAll(Context context) {
        for (Profile p : getProfiles(context.getContentResolver(), false)) {
            p.schedule(context);
        }
    }

    /**
     * Marks every profile as not running.
     */
    public static void resetAll(Context context) {
        ContentValues values = new ContentValues();
        values.put("eseguito", "0");
        // Only rows marked running are touched; the value is text, as elsewhere.
        context.getContentResolver().update(ProviderUris.EVENTS_URI, values, "eseguito=?", new String[]{"1"});
    }

    /**
     * Switches every profile off and cancels its alarms.
     */
    public static void disableAll(Context context) {
        for (Profile p : getProfiles(context.getContentResolver(), true)) {
            p.disable(context);
        }
    }

    /**
     * Switches off the profiles tied to a place (location is no longer allowed).
     */
    public static void disableLocationProfiles(Context context) {
        for (Profile p : getLocationProfiles(context.getContentResolver(), true)) {
            p.disable(context);
        }
    }

    /**
     * Saves the profile and sets its alarms again. Returns the start of its next run, or 0 when it
     * is switched off or has none.
     */
    public static long saveAndSchedule(Context context, Profile profile) {
        // The row is saved first; schedule then cancels the alarms of a switched-off profile or
        // sets them for its next run.
        update(context.getContentResolver(), profile);
        profile.schedule(context);
        if (!profile.active) {
            // A profile switched off while applied gets its stop action broadcast at once, so the
            // handler ends the run now and not at the alarm.
            if (profile.running) {
                context.sendBroadcast(alarmIntent(context, STOP_CATEGORY, profile.id));
            }
            return 0;
        }
        // Set by schedule; 0 when no run is left.
        return profile.scheduledTime;
    }

    public static void cancelNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_ID);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Times">

    /**
     * The start and end of the run that covers the given time, or else of the next run; null when
     * there is none (a one-off run that is over, or a RRULE that has ended).
     */
    long[] findWindow(long now) {
        // Uses the default time zone; day ends up at midnight at the start of now's day.
        TimeZone tz = TimeZone.getDefault();
        Calendar day = Calendar.getInstance(tz);
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The length wraps past midnight. Example: 22:00–06:00 gives 360 − 1320 = −960, plus 1440
        // = 480 minutes. Equal times give a full 1440 minutes.
        int length = endTime.minutesOfDay() - startTime.minutesOfDay();
        if (length <= 0) {
            length += 24 * 60;
        }
        long lengthMillis = length * DateUtils.MINUTE_IN_MILLIS;

        if (!isRecurring()) {
            // One run: the window of yesterday's start (when it still lasts), today's, or tomorrow's.
            for (int offset = -1; offset <= 1; offset++) {
                Calendar start = (Calendar) day.clone();
                start.add(Calendar.DAY_OF_MONTH, offset);
                start.set(Calendar.HOUR_OF_DAY, startTime.hour);
                start.set(Calendar.MINUTE, startTime.minute);
                long s = start.getTimeInMillis();
                // Takes the earliest window that has not ended and, when a start date is set, does
                // not start more than a day before it. Example: 22:00–06:00 at 03:00 finds
                // yesterday's 22:00 start, which ends at 06:00 after now, so that window is
                // returned.
                if (s + lengthMillis > now && (startMillis == 0 || s >= startMillis - DAY_MILLIS)) {
                    return new long[]{s, s + lengthMillis};
                }
            }
            return null;
        }

        try {
            RecurrenceRule rule = new RecurrenceRule(rrule);
            Calendar first = Calendar.getInstance(tz);
            // The rule starts at startMillis, or else at yesterday, with the time set to the
            // profile's start time.
            first.setTimeInMillis(startMillis > 0 ? startMillis : day.getTimeInMillis() - DAY_MILLIS);
            first.set(Calendar.HOUR_OF_DAY, startTime.hour);
            first.set(Calendar.MINUTE, startTime.minute);
            first.set(Calendar.SECOND, 0);
            first.set(Calendar.MILLISECOND, 0);
            RecurrenceRuleIterator it = rule.iterator(new DateTime(tz, first.getTimeInMillis()));
            // Runs before yesterday are skipped; the loop ends at the first run that has not ended.
            it.fastForward(new DateTime(tz, now - DAY_MILLIS - lengthMillis));
            int guard = 0;
            // The guard caps the loop at 1000 runs, so a rule whose runs keep ending before now
            // cannot loop on.
            while (it.hasNext() && guard++ < 1000) {
                long s = it.nextMillis();
                // The first run not yet ended is returned, whether in course or upcoming.
                if (s + lengthMillis > now) {
                    return new long[]{s, s + lengthMillis};
                }
            }
        } catch (InvalidRecurrenceRuleException | IllegalArgumentException e) {
            // Rule text that cannot be parsed counts as having no run.
            return null;
        }
        return null;
    }

    /**
     * Whether now lies in one of the profile's runs; with inclusive, its end minute counts too.
     */
    public boolean isCurrent(boolean inclusive) {
        long now = System.currentTimeMillis();
        long[] window = findWindow(inclusive ? now - DateUtils.MINUTE_IN_MILLIS : now);
        // With inclusive, searching from a minute earlier still finds a run that has just ended,
        // and the end itself counts. Example: a run ending at 11:00 at exactly 11:00 gives false
        // without inclusive and true with it.
        return window != null && window[0] <= now && (inclusive ? now <= window[1] : now < window[1]);
    }

    /**
     * "NOW" while a run is on, "TODAY" when the next one starts today, otherwise "TOMORROW".
     */
    public String getDayLabel() {
        long now = System.currentTimeMillis();
        long[] window = findWindow(now);
        if (window == null) {
            return "TOMORROW";
        }
        // A window that has already begun means a run is in course.
        if (window[0] <= now) {
            return "NOW";
        }
        Calendar today = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(window[0]);
        // Compares day of year and year; any start after today, even days away, reads "TOMORROW",
        // as does a missing window.
        return today.get(Calendar.DAY_OF_YEAR) == start.get(Calendar.DAY_OF_YEAR)
                && today.get(Calendar.YEAR) == start.get(Calendar.YEAR) ? "TODAY" : "TOMORROW";
    }

    /**
     * The recurrence in words, or an empty string for a one-off profile.
     */
    public String getRecurrenceDescription(Context context) {
        if (!isRecurring()) {
            return "";
        }
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.setRrule(rrule);
        Time start = new Time();
        // The formatter needs a start date; now is used when the profile has none.
        start.set(startMillis > 0 ? startMillis : System.currentTimeMillis());
        recurrence.setStart(start);
        return RecurrenceFormatter.format(context, context.getResources(), recurrence, true, 0L);
    }

    @Override
    public long computeNextTime(Context context) {
        long[] window = findWindow(System.currentTimeMillis());
        // 0 when no run is left; otherwise the start of the run in course or the next one.
        return window == null ? 0 : window[0];
    }

    @Override
    public void checkDtEnd(Context context) throws DtEndNotValidException {
        // Equal times are rejected, although findWindow would read them as a full day.
        if (endTime.minutesOfDay() == startTime.minutesOfDay()) {
            throw new DtEndNotValidException("The profile " + id + " ends when it starts");
        }
    }

    /**
     * Called when a start alarm fires: the run must have a valid end.
     */
    public void postpone(Context context) throws DtEndNotValidException {
        // Throws before touching the flag, so an invalid run keeps it.
        checkDtEnd(context);
        if (disabledFromNotification) {
            // A new run starts: the switch-off from the notification was for the one before.
            disabledFromNotification = false;
            ContentValues values = new ContentValues();
            values.put("disattivatoDaNotifica", 0);
            context.getContentResolver().update(getContentUri(id), values, null, null);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Alarms">

    static Intent alarmIntent(Context context, String category, long id) {
        // Alarms and direct broadcasts use the same action, so the handler treats both alike.
        return new Intent(context, BroadcastAlarmsHandler.class).setAction(category + "@" + id);
    }

    private static PendingIntent alarmPendingIntent(Context context, String category, long id, int flags) {
        // The request code is the id cast to int; the differing actions keep the start and stop
        // intents apart.
        return PendingIntent.getBroadcast(context, (int) id, alarmIntent(context, category, id),
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public void cancelAlarms(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String category : new String[]{START_CATEGORY, STOP_CATEGORY}) {
            // FLAG_NO_CREATE returns null when no such intent exists, so nothing is created just
            // to be cancelled.
            PendingIntent pi = alarmPendingIntent(context, category, id, PendingIntent.FLAG_NO_CREATE);
            if (pi != null) {
                am.cancel(pi);
                pi.cancel();
            }
        }
    }

    /**
     * Sets the start and stop alarms of the run in course or the next one; a switched-off profile
     * only has its alarms cancelled.
     */
    @Override
    public void schedule(Context context) {
        // Cancelling first leaves no alarms when the profile is off or has no run left.
        cancelAlarms(context);
        scheduledTime = 0;
        if (!active) {
            return;
        }
        long now = System.currentTimeMillis();
        long[] window = findWindow(now);
        // A run switched off from the notification is skipped: the alarms go to the next one.
        if (window != null && disabledFromNotification && window[0] <= now) {
            window = findWindow(window[1]);
        }
        if (window == null) {
            return;
        }
        scheduledTime = window[0];
        // A run already in course gets its start alarm now, so it fires at once.
        AlarmScheduler.setAlarm(context, Math.max(window[0], System.currentTimeMillis()),
                alarmPendingIntent(context, START_CATEGORY, id, PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmScheduler.setAlarm(context, window[1],
                alarmPendingIntent(context, STOP_CATEGORY, id, PendingIntent.FLAG_UPDATE_CURRENT));
        AppLogger.logInfo(context, "Profile", "schedule " + id + " at " + window[0] + "-" + window[1]);
    }

    /**
     * After a run: a repeating profile gets the alarms of its next run, a one-off one is switched
     * off. With override, a one-off profile is scheduled again too.
     */
    public void scheduleNext(Context context, boolean override) {
        if (isRepeating() || override) {
            // Looking a minute ahead skips the run that has just ended; the window only has to
            // exist, since schedule works it out again from now.
            long[] window = findWindow(System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS);
            if (window != null) {
                schedule(context);
                return;
            }
        }
        // A one-off profile without override, or any profile with no further run, is switched off.
        disable(context);
    }

    @Override
    public boolean tryReschedule(Context context, boolean override) {
        if (!active && !override) {
            return false;
        }
        schedule(context);
        return scheduledTime > 0;
    }

    @Override
    public boolean tryRun(Context context, boolean override) {
        // override lets a switched-off profile run, but only inside its window; the start action
        // is broadcast at once.
        if (!(active || override) || !isCurrent(false)) {
            return false;
        }
        context.sendBroadcast(alarmIntent(context, START_CATEGORY, id));
        return true;
    }

    @Override
    public boolean isDue(Context context) {
        // Unlike tryRun with override, this needs the profile switched on.
        return active && isCurrent(false);
    }

    @Override
    public boolean isRunnable() {
        // True while a run in course or a later one exists.
        return active && findWindow(System.currentTimeMillis()) != null;
    }

    @Override
    public void runNow(Context context) {
        tryRun(context, true);
    }

    @Override
    public void refresh(Context context) {
        // Only active and running are taken from the row.
        Profile stored = getById(context.getContentResolver(), id);
        if (stored != null) {
            active = stored.active;
            running = stored.running;
        }
    }

    /**
     * Switches the profile off, saves it and cancels its alarms.
     */
    public void disable(Context context) {
        active = false;
        // update writes the whole row, not just the switch.
        update(context.getContentResolver(), this);
        cancelAlarms(context);
    }

    @Override
    public void enable(Context context) {
        setEnabledState(context, true);
    }

    @Override
    public void setEnabledState(Context context, boolean b) {
        // The switch is saved before schedule, which sets alarms when on and only cancels them
        // when off.
        active = b;
        update(context.getContentResolver(), this);
        schedule(context);
        onEnabledChanged(b);
    }

    @Override
    protected void onEnabledChanged(boolean enabled) {
        if (!enabled) {
            running = false;
        }
    }

    @Override
    public void setActive(@NonNull Context context, boolean in) {
        // A profile is active while applied; the on/off switch is setEnabledState.
        setRunning(context.getContentResolver(), in);
    }

    /**
     * Reports whether the profile is applied now, not its on/off switch.
     */
    @Override
    public boolean isActive() {
        return running;
    }

    //</editor-fold>

    //<editor-fold desc="Running state">

    /**
     * Saves whether the profile is applied to the phone now.
     */
    public void setRunning(ContentResolver cr, boolean running) {
        // Sets the flag in memory and in this profile's row.
        this.running = running;
        ContentValues values = new ContentValues();
        values.put("eseguito", running ? "1" : "0");
        cr.update(getContentUri(id), values, null, null);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Clears the in-memory running and paused flags (when a run starts anew); with persist it
     * saves them too.
     */
    public void resetState(boolean persist) {
        // Also clears disabledFromNotification; only the fields in memory change.
        running = false;
        paused = false;
        disabledFromNotification = false;
    }

    /**
     * Shows the notification of the running profile.
     */
    public void showNotification(Context context, boolean suspended, boolean silentActivation) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The shared notification id makes this replace any event or profile notification
            // already shown.
            nm.notify(NOTIFICATION_ID, buildNotification(context, silentActivation, suspended));
        }
    }

    @Override
    public Notification buildNotification(Context context, boolean forRun) {
        return buildNotification(context, forRun, false);
    }

    private Notification buildNotification(Context context, boolean silentActivation, boolean suspended) {
        // Times are shown as "HH:mm", together with the place name.
        return NotificationHelper.buildEventNotification(context, name == null ? "" : name,
                startTime.toString(), endTime.toString(), id, false, false, suspended,
                silentActivation, placeName);
    }

    /**
     * Silences the phone as the profile says (vibrate or silent, wifi, bluetooth and mobile data
     * off); saveState keeps the state to restore.
     */
    public void applyRinger(Context context, boolean saveState) throws Android7NotAllowedDNDException {
        // The profile's own flags choose the ringer mode and the radios, unlike calendar events.
        ServiceUtils.setRingerMode(context, vibrate, saveState);
        switchRadios(context, wifiOff, bluetoothOff, dataOff, false);
    }

    /**
     * Gives the phone back the ringer and the radios the profile turned off.
     */
    public void restoreRinger(Context context) throws AppException {
        ServiceUtils.restoreRingMode(context);
        reenableServices(context);
    }

    public void reenableServices(Context context) throws AppException {
        // true switches back on the radios that applyRinger switched off with false.
        switchRadios(context, wifiOff, bluetoothOff, dataOff, true);
    }

    /**
     * Saves the profile; with reschedule its alarms are set again.
     */
    public void update(Context context, boolean reschedule) {
        update(context.getContentResolver(), this);
        if (reschedule) {
            schedule(context);
        }
    }

    @Override
    public void applyState(Context context, boolean on) {
        setRunning(context.getContentResolver(), on);
    }

    @Override
    public void updateCalendarVisibility(ContentResolver cr, boolean show) {
    }

    //</editor-fold>

    //<editor-fold desc="Place">

    public boolean hasPlace() {
        return placeId > 0;
    }

    @Override
    public Place getPlace(ContentResolver cr) {
        return hasPlace() ? PlaceRepository.findById(cr, placeId) : null;
    }

    @Override
    public Place getLinkedPlace(ContentResolver cr) {
        return getPlace(cr);
    }

    public long getPlaceId() {
        return placeId;
    }

    public void setPlaceId(long placeId) {
        this.placeId = placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    /**
     * The user switched the profile's place watch off from the notification.
     */
    public boolean isPositionDisabled() {
        return disabledFromNotification;
    }

    //</editor-fold>

    //<editor-fold desc="Fields">

    @Override
    public boolean isCalendarBased() {
        return false;
    }

    @Override
    public ScheduleType getScheduleType() {
        return ScheduleType.INTERNAL_PROFILE_SCHEDULER;
    }

    public boolean isEnabled() {
        return active;
    }

    public void setEnabled(boolean enabled) {
        active = enabled;
    }

    public boolean isRecurring() {
        // Null or empty means a one-off profile.
        return !TextUtils.isEmpty(rrule);
    }

    public boolean isRepeating() {
        return isRecurring();
    }

    public String getRecurrence() {
        return rrule;
    }

    public void setRecurrence(String rrule) {
        this.rrule = rrule;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public TimeOfDay getStartTime() {
        return startTime;
    }

    public TimeOfDay getEndTime() {
        return endTime;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getTimeRange() {
        return startTime + " - " + endTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // label is kept in step with the name.
        this.label = name;
    }

    public String getSmsText() {
        return smsText;
    }

    public void setSmsText(String smsText) {
        this.smsText = smsText;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean isWifiOff() {
        return wifiOff;
    }

    public void setWifiOff(boolean wifiOff) {
        this.wifiOff = wifiOff;
    }

    public boolean isBluetoothOff() {
        return bluetoothOff;
    }

    public void setBluetoothOff(boolean bluetoothOff) {
        this.bluetoothOff = bluetoothOff;
    }

    public boolean isDataOff() {
        return dataOff;
    }

    public void setDataOff(boolean dataOff) {
        this.dataOff = dataOff;
    }

    public boolean isBlockCalls() {
        return blockCalls;
    }

    public void setBlockCalls(boolean blockCalls) {
        this.blockCalls = blockCalls;
    }

    public boolean isSendSms() {
        return sendSms;
    }

    @NonNull
    @Override
    public String toString() {
        return "Profile{" + id + ", " + name + ", " + startTime + "-" + endTime + ", rrule=" + rrule
                + ", enabled=" + active + ", running=" + running + "}";
    }

    //</editor-fold>
}
