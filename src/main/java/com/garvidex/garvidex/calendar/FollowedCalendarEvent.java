/*
 * Maps rows of the followed-calendar table to objects and back (the cursor constructor reads them,
 * toValues writes them), offers static lookups over ProviderUris.CALENDAR_URI, and keeps each
 * event's start and stop alarms. schedule first cancels both alarms, then widens
 * startTime..endTime by the calendar tab's offsets and sets a start alarm at the later of the
 * start and now, plus a stop alarm at the end. tryRun skips the wait and broadcasts the same start
 * action at once when the event is due. After a run, scheduleNext asks
 * ServiceCalendarEventsHandler for the next run of a recurring event, saves the new times and only
 * then schedules. The "eseguito" column is the running flag that many of the queries filter on,
 * and setRunning writes it straight away.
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
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.customException.DtEndNotValidException;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.ServiceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A calendar event followed by the app: a row of tbCalendario, copied from the system calendar by
 * ServiceCalendarEventsHandler. startTime and endTime hold the run in course or the next one; the
 * before/after minutes of the calendar tab widen it. Its alarms go to BroadcastAlarmsHandler with
 * the action "START_ALLARME_CALENDARIO@id" / "STOP_ALLARME_CALENDARIO@id".
 */
public class FollowedCalendarEvent extends ScheduleItem {

    /**
     * The event id goes after "@" so each event gets its own PendingIntent; cancelAlarm finds
     * these intents again only because it rebuilds exactly these actions.
     */
    public static final String START_CATEGORY = "START_ALLARME_CALENDARIO";
    public static final String STOP_CATEGORY = "STOP_ALLARME_CALENDARIO";

    /** _idEventoCalSistema: the id of the event in the system calendar. */
    public long eventId;
    public long calendarId;
    public String calendarName;
    public String title;
    public long dtStart;
    public long dtEnd;
    public long lastDate;
    public boolean allDay;
    public String rrule;
    public String duration;
    public String timezone;
    public String exdate;
    public String exrule;
    public String rdate;
    public String changeKey;
    /** Start and end of the run in course or the next one. */
    public long startTime;
    public long endTime;
    public long lastOccurrenceEnd;
    /** The user switched the run in course off from the notification. */
    public boolean disabled;
    public boolean deleted;
    public boolean running;
    public boolean paused;
    /**
     * -1 means no place; hasPlace tests placeId > 0, so 0 also counts as no place.
     */
    public long placeId = -1;
    public String placeName;
    /** Not stored: the availability the system calendar gives the event. */
    public int availability;

    /**
     * A new event keeps id -1 until insert gives it the new row's id.
     */
    public FollowedCalendarEvent() {
        id = -1;
        active = true;
    }

    /**
     * Every column is read with getColumnIndexOrThrow, so the cursor must carry the full table
     * (query passes a null projection); availability is not read and stays 0.
     */
    public FollowedCalendarEvent(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow("_id"));
        // Both ids are stored as text; parseLong turns null or text that is not a number into -1.
        eventId = parseLong(c.getString(c.getColumnIndexOrThrow("_idEventoCalSistema")));
        calendarId = parseLong(c.getString(c.getColumnIndexOrThrow("_idCalendario")));
        title = c.getString(c.getColumnIndexOrThrow("nomeEvento"));
        dtStart = c.getLong(c.getColumnIndexOrThrow("dataInizio"));
        dtEnd = c.getLong(c.getColumnIndexOrThrow("dataFine"));
        lastDate = c.getLong(c.getColumnIndexOrThrow("utlimaData"));
        allDay = c.getInt(c.getColumnIndexOrThrow("tuttoIlGiorno")) == 1;
        running = c.getInt(c.getColumnIndexOrThrow("eseguito")) == 1;
        active = c.getInt(c.getColumnIndexOrThrow("attivato")) == 1;
        deleted = c.getInt(c.getColumnIndexOrThrow("cancellato")) == 1;
        startTime = c.getLong(c.getColumnIndexOrThrow("dataInizioEffettiva"));
        endTime = c.getLong(c.getColumnIndexOrThrow("dataFineEffettiva"));
        lastOccurrenceEnd = c.getLong(c.getColumnIndexOrThrow("dataUltimaEffettiva"));
        rrule = c.getString(c.getColumnIndexOrThrow("rrule"));
        duration = c.getString(c.getColumnIndexOrThrow("duration"));
        disabled = c.getInt(c.getColumnIndexOrThrow("disattivatoDaNotifica")) == 1;
        placeId = c.getLong(c.getColumnIndexOrThrow("luogoId"));
        placeName = c.getString(c.getColumnIndexOrThrow("nomeLuogo"));
        paused = c.getInt(c.getColumnIndexOrThrow("pause")) == 1;
        changeKey = c.getString(c.getColumnIndexOrThrow("changeKey"));
        timezone = c.getString(c.getColumnIndexOrThrow("timezone"));
        exdate = c.getString(c.getColumnIndexOrThrow("exdate"));
        exrule = c.getString(c.getColumnIndexOrThrow("exrule"));
        rdate = c.getString(c.getColumnIndexOrThrow("rdate"));
        calendarName = c.getString(c.getColumnIndexOrThrow("calendarOwner"));
        // label belongs to ScheduleItem and mirrors the title for display.
        label = title;
    }

    /**
     * Examples: "42" gives 42, null gives -1, "abc" gives -1.
     */
    private static long parseLong(String s) {
        try {
            return s == null ? -1 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Writes every stored column except _id, so the same values serve insert (the provider picks
     * the id) and update (the id is in the uri); availability is not written.
     */
    ContentValues toValues() {
        ContentValues v = new ContentValues();
        // The ids go back as text, the form the constructor parses.
        v.put("_idEventoCalSistema", String.valueOf(eventId));
        v.put("_idCalendario", String.valueOf(calendarId));
        v.put("nomeEvento", title);
        v.put("dataInizio", dtStart);
        v.put("dataFine", dtEnd);
        v.put("utlimaData", lastDate);
        v.put("tuttoIlGiorno", allDay ? 1 : 0);
        v.put("eseguito", running ? 1 : 0);
        v.put("attivato", active ? 1 : 0);
        v.put("cancellato", deleted ? 1 : 0);
        v.put("dataInizioEffettiva", startTime);
        v.put("dataFineEffettiva", endTime);
        v.put("dataUltimaEffettiva", lastOccurrenceEnd);
        v.put("rrule", rrule);
        v.put("duration", duration);
        v.put("disattivatoDaNotifica", disabled ? 1 : 0);
        v.put("luogoId", placeId);
        v.put("nomeLuogo", placeName);
        v.put("pause", paused ? 1 : 0);
        v.put("changeKey", changeKey);
        v.put("timezone", timezone);
        v.put("exdate", exdate);
        v.put("exrule", exrule);
        v.put("rdate", rdate);
        v.put("calendarOwner", calendarName);
        return v;
    }

    //<editor-fold desc="Rows">

    public static Uri getContentUri(long id) {
        // Example: id 7 gives CALENDAR_URI with "/7" appended; update, delete and the per-row
        // writes all address rows this way.
        return ContentUris.withAppendedId(ProviderUris.CALENDAR_URI, id);
    }

    public static long getIdFromUri(Uri uri) {
        return ContentUris.parseId(uri);
    }

    /**
     * Rows come sorted by dataInizioEffettiva, so first() returns the match with the earliest run
     * start; a null cursor gives an empty list.
     */
    public static List<FollowedCalendarEvent> query(ContentResolver cr, String selection, String[] args) {
        List<FollowedCalendarEvent> list = new ArrayList<>();
        Cursor c = cr.query(ProviderUris.CALENDAR_URI, null, selection, args, "dataInizioEffettiva");
        if (c != null) {
            while (c.moveToNext()) {
                list.add(new FollowedCalendarEvent(c));
            }
            c.close();
        }
        return list;
    }

    private static FollowedCalendarEvent first(ContentResolver cr, String selection, String... args) {
        List<FollowedCalendarEvent> list = query(cr, selection, args);
        // The earliest-starting match, or null when none matches.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Inserts the event; its id is the new row's, or -1 when nothing was inserted.
     */
    public static FollowedCalendarEvent insert(ContentResolver cr, FollowedCalendarEvent event) {
        Uri uri = cr.insert(ProviderUris.CALENDAR_URI, event.toValues());
        // A uri with at least two path segments is taken to end with the new id; any other result
        // leaves -1 to mark that nothing was inserted.
        event.id = uri != null && uri.getPathSegments().size() > 1 ? ContentUris.parseId(uri) : -1;
        return event;
    }

    public static boolean update(ContentResolver cr, FollowedCalendarEvent event) {
        // True only when exactly one row changed; an id of -1 matches no row and gives false.
        return cr.update(getContentUri(event.id), event.toValues(), null, null) == 1;
    }

    public static boolean delete(ContentResolver cr, long id) {
        return cr.delete(getContentUri(id), null, null) == 1;
    }

    public static FollowedCalendarEvent getById(ContentResolver cr, long id) {
        return first(cr, "_id=?", String.valueOf(id));
    }

    public static boolean existsForEvent(ContentResolver cr, long eventId) {
        return first(cr, "_idEventoCalSistema=?", String.valueOf(eventId)) != null;
    }

    public static int countEvents(ContentResolver cr) {
        // Loads every row just to count the rows.
        return query(cr, null, null).size();
    }

    /**
     * The event applied to the phone now, or null.
     */
    public static FollowedCalendarEvent getRunningEvent(ContentResolver cr) {
        // When several rows are marked running, the one with the earliest start wins.
        return first(cr, "eseguito=1");
    }

    public static boolean hasExecutedEvent(ContentResolver cr) {
        return getRunningEvent(cr) != null;
    }

    public static boolean isOtherEventRunning(ContentResolver cr, long id) {
        // True when some row other than id is marked running.
        return first(cr, "eseguito=1 and _id<>?", String.valueOf(id)) != null;
    }

    public static boolean hasActiveEvents(ContentResolver cr) {
        return first(cr, "attivato=1 and cancellato=0") != null;
    }

    /**
     * The switched-on event whose run covers now, or null.
     */
    public static FollowedCalendarEvent getCurrent(ContentResolver cr) {
        long now = System.currentTimeMillis();
        // The end is exclusive: a run from 10:00 to 11:00 counts at 10:00 and 10:59, not at 11:00.
        // The tab's offsets are not applied here, unlike isDue.
        return first(cr, "attivato=1 and cancellato=0 and dataInizioEffettiva<=? and dataFineEffettiva>?",
                String.valueOf(now), String.valueOf(now));
    }

    /**
     * The events whose runs cover now, or only the switched-on ones of them.
     */
    public static List<FollowedCalendarEvent> getActiveCurrent(Context context, boolean enabledOnly) {
        long now = System.currentTimeMillis();
        // With enabledOnly false, switched-off events still count as long as they are not deleted.
        return query(context.getContentResolver(), (enabledOnly ? "attivato=1 and " : "")
                        + "cancellato=0 and dataInizioEffettiva<=? and dataFineEffettiva>?",
                new String[]{String.valueOf(now), String.valueOf(now)});
    }

    /**
     * The switched-on events not running now whose run has not ended.
     */
    public static List<FollowedCalendarEvent> getPending(ContentResolver cr) {
        // A run counts until its end has passed, so a run already in course but not yet marked
        // running is included.
        return query(cr, "attivato=1 and cancellato=0 and eseguito=0 and dataFineEffettiva>?",
                new String[]{String.valueOf(System.currentTimeMillis())});
    }

    /**
     * Marks every event as not running.
     */
    public static void resetActive(Context context) {
        ContentValues values = new ContentValues();
        values.put("eseguito", 0);
        // Only rows with eseguito set to 1 are touched.
        context.getContentResolver().update(ProviderUris.CALENDAR_URI, values, "eseguito=?", new String[]{"1"});
    }

    public static void resetAll(Context context) {
        resetActive(context);
    }

    /**
     * Cancels the alarms of every event and marks them not running, before they are set again.
     */
    public static void resetEvents(Context context) {
        // Alarms are cancelled one row at a time, because each PendingIntent is found by its event
        // id.
        for (FollowedCalendarEvent event : query(context.getContentResolver(), null, null)) {
            event.cancelAlarm(context);
        }
        resetActive(context);
    }

    /**
     * Saves whether a calendar event is applied to the phone now.
     */
    public static void setActiveState(Context context, boolean active) {
        // Kept in a preference, not in the table.
        AppPreferences.setOptionZu19(active, context);
    }

    /**
     * Brings the alarms in line with the calendar tab's master switch.
     */
    public static void updateState(Context context) {
        // With the master switch off, every event loses its alarms but keeps its row, so turning
        // the switch back on sets the alarms again from the stored times.
        boolean enabled = AppPreferences.isOptionA25(context);
        for (FollowedCalendarEvent event : query(context.getContentResolver(), null, null)) {
            if (enabled) {
                event.schedule(context);
            } else {
                event.cancelAlarm(context);
            }
        }
    }

    public static void recreateAll(Context context) {
        for (FollowedCalendarEvent event : query(context.getContentResolver(), null, null)) {
            event.schedule(context);
        }
    }

    public static void disableAll(Context context) {
        // Only switched-on rows are loaded; disable writes attivato=0 and cancels the alarms of
        // each one.
        for (FollowedCalendarEvent event : query(context.getContentResolver(), "attivato=1", null)) {
            event.disable(context);
        }
    }

    public static void cancelEvent(Context context, long id) {
        FollowedCalendarEvent event = getById(context.getContentResolver(), id);
        if (event != null) {
            event.disable(context);
        }
    }

    /**
     * Deletes the events copied from Microsoft accounts (those with a change key), with their
     * alarms.
     */
    public static void deleteChanged(Context context) {
        // The alarms are cancelled before the row is deleted, while the event id that alarmIntent
        // needs is still at hand.
        for (FollowedCalendarEvent event : query(context.getContentResolver(), "changeKey is not null", null)) {
            event.cancelAlarm(context);
            delete(context.getContentResolver(), event.id);
        }
    }

    public static void runEvent(Context context, FollowedCalendarEvent event) {
        // override true lets a switched-off event run, but only while it is due.
        event.tryRun(context, true);
    }

    /**
     * Silences the phone as the calendar tab says (vibrate or silent, wifi, bluetooth and mobile
     * data off); saveState keeps the state to restore.
     */
    public static void applyRinger(Context context, boolean saveState) throws Android7NotAllowedDNDException {
        // The ringer mode and the radios come from the calendar tab's preferences, not from the
        // event.
        ServiceUtils.setRingerMode(context, AppPreferences.isOptionA26(context), saveState);
        switchRadios(context, AppPreferences.isOptionA35(context), AppPreferences.isOptionA36(context),
                AppPreferences.isOptionA34(context), false);
    }

    public static void restoreRinger(Context context) {
        ServiceUtils.restoreRingMode(context);
        // The last argument true switches back on the same radios that applyRinger switched off
        // with false.
        switchRadios(context, AppPreferences.isOptionA35(context), AppPreferences.isOptionA36(context),
                AppPreferences.isOptionA34(context), true);
    }

    //</editor-fold>

    //<editor-fold desc="Alarms">

    private PendingIntent alarmIntent(Context context, String category, int flags) {
        // The request code is the id cast to int; because the start and stop actions differ, the
        // two intents of one event never replace each other.
        Intent intent = new Intent(context, BroadcastAlarmsHandler.class).setAction(category + "@" + id);
        return PendingIntent.getBroadcast(context, (int) id, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private long offsetMillis(Context context, boolean before) {
        // Returns 0 when the offset option is off.
        if (!AppPreferences.isOptionA058(context)) {
            return 0;
        }
        // Offsets are whole minutes. Example: 10 before and 5 after turn a 10:00–11:00 run into
        // 09:50–11:05.
        return (before ? AppPreferences.getRoundRobinDelayAlt(context) : AppPreferences.getRoundRobinDelay(context))
                * DateUtils.MINUTE_IN_MILLIS;
    }

    public void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String category : new String[]{START_CATEGORY, STOP_CATEGORY}) {
            // FLAG_NO_CREATE returns null when no such intent exists, so nothing is created just
            // to be cancelled.
            PendingIntent pi = alarmIntent(context, category, PendingIntent.FLAG_NO_CREATE);
            if (pi != null) {
                am.cancel(pi);
                // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup finds
                // nothing.
                pi.cancel();
            }
        }
    }

    /**
     * Sets the start and stop alarms of the run in startTime..endTime, widened by the calendar
     * tab's offsets; an event switched off, deleted or already over only has its alarms
     * cancelled.
     */
    @Override
    public void schedule(Context context) {
        // Cancelling first leaves no alarms behind when the event turns out switched off, deleted
        // or over.
        cancelAlarm(context);
        long start = startTime - offsetMillis(context, true);
        long end = endTime + offsetMillis(context, false);
        // 0 means no alarms were set; tryReschedule reads it.
        scheduledTime = 0;
        if (!active || deleted || end <= System.currentTimeMillis()) {
            return;
        }
        scheduledTime = start;
        // A run that has already begun gets its start alarm now, so it fires at once. Example:
        // widened run 09:50–11:05 and now 10:20 give a start alarm at 10:20 and a stop alarm at
        // 11:05.
        AlarmScheduler.setAlarm(context, Math.max(start, System.currentTimeMillis()),
                alarmIntent(context, START_CATEGORY, PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmScheduler.setAlarm(context, end, alarmIntent(context, STOP_CATEGORY, PendingIntent.FLAG_UPDATE_CURRENT));
        AppLogger.logInfo(context, "FollowedCalendarEvent", "schedule " + id + " at " + start + "-" + end);
    }

    /**
     * After a run: a recurring event moves to its next run (from the system calendar) and gets
     * its alarms; a one-off event, or one with no further run, is switched off.
     */
    @Override
    public void scheduleNext(Context context, boolean override) {
        if (!isOneShot()) {
            // Only a next start later than the current one moves the event on; the same or an
            // earlier value falls through to the one-off handling.
            long next = ServiceCalendarEventsHandler.expandEventInstance(context, eventId, true);
            if (next > startTime) {
                // The run keeps its current length unless duration gives a positive one. Example:
                // run 10:00–11:00 and next start 10:00 tomorrow with no duration give 10:00–11:00
                // tomorrow.
                long length = endTime - startTime;
                if (!TextUtils.isEmpty(duration)) {
                    long end = ServiceCalendarEventsHandler.addDurationToTime(context, duration, next);
                    length = end > next ? end - next : length;
                }
                startTime = next;
                endTime = next + length;
                // The new run starts neither skipped nor running.
                disabled = false;
                running = false;
                // The row is saved before schedule, so the stored times match the alarms.
                update(context.getContentResolver(), this);
                schedule(context);
                return;
            }
        }
        if (override) {
            // override keeps the event and schedules it with its current times; schedule only
            // cancels them if the run is over.
            schedule(context);
        } else {
            disable(context);
        }
    }

    @Override
    public void postpone(Context context) throws DtEndNotValidException {
        // Postponing only checks that the run has a valid end.
        checkDtEnd(context);
    }

    @Override
    public void checkDtEnd(Context context) throws DtEndNotValidException {
        // An end equal to the start is rejected too.
        if (endTime <= startTime) {
            throw new DtEndNotValidException("The calendar event " + id + " ends before it starts");
        }
    }

    /**
     * The user switched the run in course off from the notification.
     */
    public boolean isSkipped() {
        return disabled;
    }

    public boolean isOneShot() {
        // Both empty means one-off; exrule and exdate do not count.
        return TextUtils.isEmpty(rrule) && TextUtils.isEmpty(rdate);
    }

    /**
     * Saves whether the event's rules are applied now.
     */
    public void applyRules(Context context, boolean applied) {
        setRunning(context.getContentResolver(), applied);
    }

    public boolean hasPlaceAssigned(Context context) {
        // The place counts only while the option that allows places is on.
        return placeId > 0 && AppPreferences.isOptionKt02(context);
    }

    public long getPlaceId() {
        return placeId;
    }

    /**
     * Marks the event not running; with cancelAlarms its alarms go too.
     */
    public void deactivate(Context context, boolean cancelAlarms) {
        setRunning(context.getContentResolver(), false);
        if (cancelAlarms) {
            cancelAlarm(context);
        }
    }

    public void setRunning(ContentResolver cr, boolean running) {
        this.running = running;
        ContentValues values = new ContentValues();
        values.put("eseguito", running ? 1 : 0);
        cr.update(getContentUri(id), values, null, null);
    }

    public void setScheduled(ContentResolver cr, boolean scheduled) {
        if (!scheduled) {
            // Only clearing is done; true leaves scheduledTime as it is.
            scheduledTime = 0;
        }
    }

    /**
     * Forgets the out-of-place alert shown for this event's run.
     */
    public void clearReferences(Context context) {
        EventLocation.clearAlertDisplayed(context, id);
    }

    public void showNotification(Context context, boolean suspended, boolean silentActivation) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // This is the same notification id profiles use, so an event's notification replaces a
            // profile's and the other way round.
            nm.notify(Profile.NOTIFICATION_ID, buildNotification(context, silentActivation, suspended));
        }
    }

    @Override
    public Notification buildNotification(Context context, boolean forRun) {
        // forRun is passed on as silentActivation, and suspended is false.
        return buildNotification(context, forRun, false);
    }

    private Notification buildNotification(Context context, boolean silentActivation, boolean suspended) {
        // Start and end are shown as times only; no place name is passed.
        int flags = DateUtils.FORMAT_SHOW_TIME;
        return NotificationHelper.buildEventNotification(context, title == null ? "" : title,
                DateUtils.formatDateTime(context, startTime, flags), DateUtils.formatDateTime(context, endTime, flags),
                eventId, true, allDay, suspended, silentActivation, null);
    }

    @Override
    public boolean tryRun(Context context, boolean override) {
        // override lets a switched-off event run, but nothing runs outside its window. The start
        // action is broadcast at once, so the run takes the same handler path as the alarm.
        if (!(active || override) || !isDue(context)) {
            return false;
        }
        context.sendBroadcast(new Intent(context, BroadcastAlarmsHandler.class).setAction(START_CATEGORY + "@" + id));
        return true;
    }

    @Override
    public boolean tryReschedule(Context context, boolean override) {
        // A switched-off event is rescheduled only with override.
        if (!active && !override) {
            return false;
        }
        schedule(context);
        // True only when schedule set alarms.
        return scheduledTime > 0;
    }

    @Override
    public boolean isDue(Context context) {
        long now = System.currentTimeMillis();
        // The same widened window that schedule uses. Example: offsets 10 and 5 make a 10:00–11:00
        // run due from 09:50 until just before 11:05.
        return startTime - offsetMillis(context, true) <= now && now < endTime + offsetMillis(context, false);
    }

    @Override
    public boolean isRunnable() {
        // Unlike schedule, this ignores the after-offset and tests the bare end.
        return active && !deleted && endTime > System.currentTimeMillis();
    }

    @Override
    public void runNow(Context context) {
        tryRun(context, true);
    }

    @Override
    public void refresh(Context context) {
        // Only active, running and the run times are copied; every other field keeps its value in
        // memory.
        FollowedCalendarEvent stored = getById(context.getContentResolver(), id);
        if (stored != null) {
            active = stored.active;
            running = stored.running;
            startTime = stored.startTime;
            endTime = stored.endTime;
        }
    }

    /**
     * Reloads the event; with reschedule its alarms are set again.
     */
    public void refresh(Context context, boolean reschedule) {
        refresh(context);
        if (reschedule) {
            schedule(context);
        }
    }

    @Override
    public void disable(Context context) {
        // Only the attivato column is written.
        active = false;
        ContentValues values = new ContentValues();
        values.put("attivato", 0);
        context.getContentResolver().update(getContentUri(id), values, null, null);
        cancelAlarm(context);
    }

    @Override
    public void enable(Context context) {
        setEnabledState(context, true);
    }

    @Override
    public void setEnabledState(Context context, boolean b) {
        // The switch is saved first, because schedule reads active.
        setActive(context, b);
        if (b) {
            schedule(context);
        } else {
            cancelAlarm(context);
        }
        // running is cleared in memory only.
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
        // Writes only the attivato column of this row.
        active = in;
        ContentValues values = new ContentValues();
        values.put("attivato", in ? 1 : 0);
        context.getContentResolver().update(getContentUri(id), values, null, null);
    }

    @Override
    public void applyState(Context context, boolean on) {
        // Applying or lifting the event's state is stored as the running flag.
        setRunning(context.getContentResolver(), on);
    }

    @Override
    public void updateCalendarVisibility(ContentResolver cr, boolean show) {
    }

    @Override
    public long computeNextTime(Context context) {
        // The widened start, even when that time has already passed.
        return startTime - offsetMillis(context, true);
    }

    //</editor-fold>

    //<editor-fold desc="Fields">

    @Override
    public boolean isEnabled() {
        return active;
    }

    @Override
    public boolean isRepeating() {
        return !isOneShot();
    }

    @Override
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

    @Override
    public boolean isCalendarBased() {
        return true;
    }

    @Override
    public ScheduleType getScheduleType() {
        return ScheduleType.CALENDAR_EVENT;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getTimeRange() {
        // Raw epoch milliseconds, not formatted.
        return startTime + " - " + endTime;
    }

    public String getRrule() {
        return rrule;
    }

    @NonNull
    @Override
    public String toString() {
        return "FollowedCalendarEvent{" + id + ", event " + eventId + ", " + title + ", " + startTime + "-" + endTime
                + ", rrule=" + rrule + ", active=" + active + ", running=" + running + "}";
    }

    //</editor-fold>
}
