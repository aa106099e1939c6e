/*
 * Keeps the app's followed-calendars table and its alarm rows, handled through
 * FollowedCalendarEvent, in step with the system calendar provider. onHandleWork reads the intent
 * action into two flags, stores the application context and runs handleSync. handleSync first
 * calls syncCalendarEvents: it updates the calendar list, checks each stored alarm with
 * shouldRescheduleAlarm and refreshAlarmRow, and inserts alarms for new events through
 * buildAlarmFromEvent. It then optionally recreates all alarms or reschedules them through
 * syncAlarms. Start and end times of events without DTEND come from expandEventInstance and
 * addDurationToTime.
 */
package com.garvidex.garvidex.service;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.SQLException;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import android.text.format.Time;

import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.ServiceUtils;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.iCalendar.DateException;
import com.garvidex.garvidex.iCalendar.EventData;
import com.garvidex.garvidex.iCalendar.InstanceExpander;
import com.garvidex.garvidex.iCalendar.RecurrenceDuration;
import com.garvidex.garvidex.iCalendar.EventRecurrence;
import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.calendar.CalendarEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Sincronizzazione tabelle del calendario nella tabella
 * degli allarmi di Garvidex
 */
public class ServiceCalendarEventsHandler extends JobIntentService {
    /**
     * Set at the start of each onHandleWork; every instance method that reads it relies on that.
     */
    private Context context;
    private boolean recreateAlarms = false;
    private boolean updateAlarms = false;
    /**
     * True only while handleSync runs inside onHandleWork; set back to false whether it returns or
     * throws.
     */
    public static boolean syncRunning;

    /**
     * Restituisce l'id dell'evento del calendario confrontato con la tabella degli allarmi,
     * se mancano i permessi o non viene trovato restituisce -1
     * */
    private long findLastInstanceId(Long m_eventID) {
        // CursorJoiner compares rows column by column on these keys, so this list and
        // alarmProjection must name matching data in the same order.
        final String[] calendarProjection = {
                Events._ID,
                Events.CALENDAR_ID,
                Events.DTSTART,
                Events.DTEND,
                Events.LAST_DATE,
                Events.TITLE,
                Events.ALL_DAY,
                Events.RRULE,
                Events.DURATION
        };

        // Column names of the alarm table, in the same order as calendarProjection.
        final String[] alarmProjection = {
                "_idEventoCalSistema",
                "_idCalendario",
                "dataInizio",
                "dataFine",
                "utlimaData",
                "nomeEvento",
                "tuttoIlGiorno",
                "rrule",
                "duration"
        };
        // Events._ID is the first column of calendarProjection.
        final int CALENDAR_INSTANCE_COL_INDEX = 0;

        Cursor calendarCursor;
        Cursor alarmCursor;

        // Stays -1 when the two rows match on every key column (the joiner yields BOTH) or when
        // there is nothing to compare.
        long LAST_INSTANCE_ID = -1;

        // Android M Permissions change
        if (AppUtils.isMarshmallowOrLater()) {
            // The result is the event id when the calendar row and the alarm row of this event
            // differ in any key column or only one exists; shouldRescheduleAlarm uses a value
            // other than -1 as "refresh this alarm".
            if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return LAST_INSTANCE_ID; //non ho il permesso di leggere il calendar
            } else {
                String instanceSelection = Events._ID + "=" + m_eventID;
                calendarCursor = context.getContentResolver().query(Events.CONTENT_URI, calendarProjection, instanceSelection, null, null);

                /*
                 * Confronta l'evento del calendario con la riga corrispondente della tabella allarmi
                 */
                String alarmSelection = "_idEventoCalSistema=" + m_eventID;
                alarmCursor = context.getContentResolver().query(ProviderUris.CALENDAR_URI, alarmProjection, alarmSelection, null, null);
                // Any difference in one of the nine key columns makes the joiner yield LEFT and
                // RIGHT instead of BOTH.
                CursorJoiner joiner = new CursorJoiner(
                        calendarCursor, calendarProjection,
                        alarmCursor, alarmProjection);

                for (CursorJoiner.Result joinerResult : joiner) {
                    switch (joinerResult) {
                        case LEFT:
                        // On RIGHT the calendar cursor can stand outside its rows; getLong then
                        // throws a CursorIndexOutOfBoundsException, caught below, and the value
                        // read earlier is kept.
                        case RIGHT:
                            //leggi cursore evento
                            try {
                                LAST_INSTANCE_ID = calendarCursor.getLong(CALENDAR_INSTANCE_COL_INDEX);
                            } catch (IndexOutOfBoundsException iobe) {
                                // riga non disponibile, si continua
                            }
                            break;
                        case BOTH:
                        default:
                            break;
                    }
                }
                if (alarmCursor != null) {
                    alarmCursor.close();
                }
                if (calendarCursor != null) {
                    calendarCursor.close();
                }
                return LAST_INSTANCE_ID;
            }
        }else {
            // Before Android M the permission is granted at install, so the same comparison runs
            // without a runtime check.
            String instanceSelection = Events._ID + "=" + m_eventID;
            calendarCursor = context.getContentResolver().query(Events.CONTENT_URI, calendarProjection, instanceSelection, null, null);

            /*
             * Confronta l'evento del calendario con la riga corrispondente della tabella allarmi
             */
            String alarmSelection = "_idEventoCalSistema=" + m_eventID;
            alarmCursor = context.getContentResolver().query(ProviderUris.CALENDAR_URI, alarmProjection, alarmSelection, null, null);
            CursorJoiner joiner = new CursorJoiner(
                    calendarCursor, calendarProjection,
                    alarmCursor, alarmProjection);

            for (CursorJoiner.Result joinerResult : joiner) {
                switch (joinerResult) {
                    case LEFT:
                    case RIGHT:
                        //leggi cursore evento
                        try {
                            LAST_INSTANCE_ID = calendarCursor.getLong(CALENDAR_INSTANCE_COL_INDEX);
                        } catch (IndexOutOfBoundsException iobe) {
                            // riga non disponibile, si continua
                        }
                        break;
                    case BOTH:
                    default:
                        break;
                }
            }
            if (alarmCursor != null) {
                alarmCursor.close();
            }
            if (calendarCursor != null) {
                calendarCursor.close();
            }
            return LAST_INSTANCE_ID;
        }
    }

    /**
     * True when the parsed rule has UNTIL or a COUNT above 0; the object exists before parse is
     * called, so after a logged parse error its fields are still read as parse left them.
     */
    private boolean isRruleWithEnd(String rrule) {
        boolean result = false;
        EventRecurrence recur = null;

        try {
            recur = new EventRecurrence();
            recur.parse(rrule);

        } catch (Exception e) {
            AppLogger.logInfo(context, "ServiceSyncTbCalend",
                    "isRruleWithEnd: EventRecurrence Parsing error: " + rrule);
        }

        if (recur != null) {
            if (recur.until != null || recur.count > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Espande l'evento ricorrente nelle sue istanze usando RRULE, RDATE, EXRULE ed EXDATE.
     * Se expandAll è true restituisce la prima istanza dell'intervallo che parte dall'inizio
     * dell'evento (o da adesso, se successivo), altrimenti l'istanza fornita dall'espansione singola.
     * Restituisce 0 se mancano i permessi, se l'evento non è ricorrente o in caso di errore.
     *
     * Syntax examples
     * FREQ=DAILY;COUNT=10
     * FREQ=WEEKLY;BYDAY=TU,TH;UNTIL=20071231T183000Z
     * FREQ=MONTHLY;BYDAY=1MO;UNTIL=20080601T183000Z
     * FREQ=YEARLY;BYMONTH=3;BYMONTHDAY=15;UNTIL=20100315T170000Z
     */
    public synchronized static long expandEventInstance(Context context, Long m_eventID, boolean expandAll) {
        // 0 is the failure value for every early exit; callers test the result against 0.
        long milliseconds = 0;
        Cursor cursorAlarm = null;
        CalendarEvent m_event;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return milliseconds; //non ho il permesso di leggere il calendar
        }
        /*
         * Estraggo dati dell'evento dal database del calendario
         */
        String selectionClausole = Events._ID + "=" + m_eventID;
        try {
            // The query is tried a second time after an SQLException; a second failure returns 0.
            cursorAlarm = context.getContentResolver().query(Events.CONTENT_URI, CalendarEvent.PROJECTION, selectionClausole, null, null);
        } catch (SQLException e) {
            AppLogger.logInfo(context, "ServiceSyncTbCalend", "expandRrule");
            try {
                cursorAlarm = context.getContentResolver().query(Events.CONTENT_URI, CalendarEvent.PROJECTION, selectionClausole, null, null);
            } catch (SQLException ex) {
                return 0;
            }
        }

        if (cursorAlarm != null) {
            // Only the first row is read; the selection is on the event's _ID.
            if (cursorAlarm.moveToFirst()) {
                m_event = new CalendarEvent(cursorAlarm);
                cursorAlarm.close();
            } else {
                cursorAlarm.close();
                return 0;
            }
        } else {
            return 0;
        }

        // EventData is built only from these values: RDATE, EXRULE, EXDATE and, below, the RRULE
        // possibly with its UNTIL moved.
        ContentValues values = new ContentValues();

        values.put(Events.RDATE, m_event.rdate);
        values.put(Events.EXRULE, m_event.exrule);
        values.put(Events.EXDATE, m_event.exdate);

        String rrule = m_event.rrule;

        AppLogger.logInfo(context, "ServiceSyncTbCalend", "expandRrule-> rrule: " + rrule);

        // An event without RRULE is not expanded and gives 0 (the else below).
        if (rrule != null && !rrule.isEmpty()) {        //se l'evento è ricorrente bisogna creare una regola di ricorrenza
            EventRecurrence recur;
            try {
                recur = new EventRecurrence();
                recur.parse(rrule);

            } catch (Exception e) {

                AppLogger.logInfo(context, "ServiceSyncTbCalend", "EventRecurrence Parsing error: " + rrule);

                return 0;
            }

            // UNTIL is moved to midnight at the start of the next day before expansion. For
            // UNTIL=20140316T225959, the Z is added (20140316T225959Z), the value is parsed, set
            // to 00:00:00 and moved one day to 20140317T000000Z. The 15 characters after "UNTIL="
            // in the rule are then replaced by those 16.
            if (recur.until != null) {            //se c'è until
                // The length as written in the rule, before any Z is added below.
                int untilLength = recur.until.length();
                /*
                 * È possibile che rrule sia scritto in questo modo errato
                 * RRULE:FREQ=WEEKLY;WKST=SU;INTERVAL=1;BYDAY=SU;UNTIL=20140316T225959
                 * Cioè senza la z alla fine della stringa di tempo. In questo
                 * caso lo faccio sostituire con la stringa corretta.
                 */
                if (recur.until.length() == 15) {
                    // Only the exact 15-character form yyyyMMddTHHmmss gets the Z; any other
                    // length goes on as it is.
                    recur.until = recur.until + "Z";
                }

                /*
                 * Verifica se UNTIL contiene o meno la parte HHMMSSZ
                 */
                SimpleDateFormat formatter;
                // Eight characters is a date-only UNTIL; every other length is parsed with the
                // full pattern and fails with ParseException if it does not fit it.
                if (recur.until.length() == 8) {
                    formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                } else {
                    formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'",  Locale.getDefault());
                }
                /*
                 * Sposta UNTIL all'inizio del giorno successivo
                 */
                String newUntil;
                try {
                    Calendar calendarUntil = new GregorianCalendar();
                    // The quoted 'Z' is matched as a literal letter, so the time is read in the
                    // device's default zone, not as UTC.
                    calendarUntil.setTime(formatter.parse(recur.until));

                    calendarUntil.set(Calendar.HOUR_OF_DAY, 0);
                    calendarUntil.set(Calendar.MINUTE, 0);
                    calendarUntil.set(Calendar.SECOND, 0);
                    // The next day's midnight, so every instance that falls on the UNTIL day stays
                    // within the rule.
                    calendarUntil.add(Calendar.DAY_OF_MONTH, +1);

                    newUntil = formatter.format(calendarUntil.getTime());
                } catch (ParseException e) {
                    AppLogger.logInfo(context, "ServiceSyncTbCalend", e.getMessage());
                    return 0;
                }

                // The edit is applied to the rule as it was read, at the first "UNTIL=" in it.
                StringBuilder untilModificato = new StringBuilder(rrule);
                // A date-only UNTIL: 20140316 is replaced by 20140317 and then T000000Z is
                // inserted after it, giving UNTIL=20140317T000000Z.
                if (recur.until.length() == 8) {
                    untilModificato.replace(
                            rrule.indexOf("UNTIL=") + 6,
                            rrule.indexOf("UNTIL=") + 6 + 8, newUntil);

                    // The index is taken from the unchanged rrule; it still fits the builder
                    // because the replacement above kept the length at 8.
                    untilModificato.insert(
                            rrule.indexOf("UNTIL=") + 6 + 8, "T000000Z");

                } else {
                    // In the full form, 16 characters follow "UNTIL=" (yyyyMMddTHHmmssZ), or 15
                    // when the rule lacks the Z, and all of them are replaced by the shifted value.
                    untilModificato.replace(
                            rrule.indexOf("UNTIL=") + 6,
                            rrule.indexOf("UNTIL=") + 6 + untilLength, newUntil);
                }

                values.put(Events.RRULE, untilModificato.toString());
            } else {
                // Without UNTIL the rule goes to the expansion unchanged.
                values.put(Events.RRULE, m_event.rrule);
            }

        /*
         * L'intervallo di ricerca parte dall'inizio dell'evento (o da adesso, se successivo)
         * e si estende di (intervallo + 1) periodi della frequenza della regola
         */
        long startDate;
        // All-day starts go through AppUtils.fromUtcMillis, the same call buildAlarmFromEvent and
        // shouldRescheduleAlarm use for all-day times.
        if (m_event.allDay) {
            startDate = AppUtils.fromUtcMillis(m_event.dtStart);
        } else {
            startDate = m_event.dtStart;
        }
        long rangeStart;
        Calendar rangeEndCal = Calendar.getInstance();
        // The window starts at the later of the event's start and now, so an event that began
        // months ago is searched from the present.
        if (startDate > System.currentTimeMillis()) {

            rangeStart = startDate;
            rangeEndCal.setTimeInMillis(startDate);
        } else {
            rangeStart = System.currentTimeMillis();
            rangeEndCal.setTimeInMillis(System.currentTimeMillis());
        }

        // INTERVAL 0 (not set) counts as 1; a DAILY rule without INTERVAL then searches 2 days
        // ahead.
        int freqMultiplier = recur.interval == 0 ? 1 : recur.interval;

        // The window covers interval + 1 periods of the rule frequency, so at least one whole
        // cycle past the start is included. For example, a WEEKLY rule with INTERVAL=2 searches 3
        // weeks ahead. Any other frequency leaves the end equal to the start.
        switch (recur.freq) {
            case EventRecurrence.FREQ_DAILY:
                rangeEndCal.add(Calendar.DAY_OF_MONTH, freqMultiplier + 1);

                break;
            // Adding to WEEK_OF_MONTH moves the date by whole weeks, across month ends as needed.
            case EventRecurrence.FREQ_WEEKLY:
                rangeEndCal.add(Calendar.WEEK_OF_MONTH, freqMultiplier + 1);

                break;
            case EventRecurrence.FREQ_MONTHLY:
                rangeEndCal.add(Calendar.MONTH, freqMultiplier + 1);

                break;
            case EventRecurrence.FREQ_YEARLY:
                rangeEndCal.add(Calendar.YEAR, freqMultiplier + 1);

                break;

            default:
                break;
        }

            // Time() uses the device zone; it carries the event start (or the converted all-day
            // start) into the expansion.
            Time creationTime = new Time();
            try {
                creationTime.set(startDate);

                EventData eventDTMData = new EventData(values);

                InstanceExpander instExpanderData = new InstanceExpander();

                long occorrenza;

                if (expandAll) {
                    // The first instance inside the window; an empty result makes [0] throw
                    // ArrayIndexOutOfBoundsException, which returns 0 below.
                    milliseconds = instExpanderData.expand(creationTime, eventDTMData, rangeStart, rangeEndCal.getTimeInMillis())[0];
                } else {
                    // -1 from expandNext leaves milliseconds at 0; buildAlarmFromEvent and
                    // refreshAlarmRow use this value as the start of the last occurrence.
                    occorrenza = instExpanderData.expandNext(creationTime, eventDTMData);

                    if (occorrenza != -1) {
                        milliseconds = occorrenza;
                    }
                }

            } catch (ArrayIndexOutOfBoundsException aioob) {
                return 0;
            } catch (Exception e) {
                // The log holds the rule and the range start so a failing expansion can be
                // reproduced.
                AppLogger.logInfo(context, "ServiceSyncTbCalend", "expandRrule error: " + rrule
                        + ", Data creazione: " + creationTime.toMillis(false)
                        + ", Data range start : " + rangeStart);
                return 0;
            }
        } else {
            return 0;
        }
        return milliseconds;
    }

    /**
     * Crea intent
     *
     * @param context contesto dell'applicazione
     * @return l'intento
     */
    public static Intent createIntent(Context context) {
        // Without an action onHandleWork clears both flags, so this intent runs only the table
        // sync.
        return new Intent(context, ServiceCalendarEventsHandler.class);
    }

    /**
     * Crea intento per ricreare gli allarmi
     */
    public static Intent createRecreateAlarmsIntent(Context context) {
        Intent intent = new Intent(context, ServiceCalendarEventsHandler.class);
        // The action string must match the one compared in onHandleWork.
        intent.setAction("RICREA_ALLARMI");

        return intent;
    }
    /**
     * Crea intento per aggiornare gli allarmi
     */
    public static Intent createUpdateAlarmsIntent(Context context) {
        Intent intent = new Intent(context, ServiceCalendarEventsHandler.class);
        intent.setAction("UPDATE_ALARMS");
        return intent;
    }

    /**
     * Sincronizza la tabella degli allarmi con il calendario di sistema: aggiorna o rimuove
     * gli allarmi esistenti e crea quelli dei nuovi eventi dei calendari da seguire.
     */
    private void syncCalendarEvents() {
        // The calendar list is updated first, so the visibile values read by shouldRescheduleAlarm
        // and the calendars used to load new events are current.
        AppLogger.logInfo(context, "ServiceSyncTbCalend", "Avvia sincronizzazione tabelle calendario");
        // calendari da seguire, usati per recuperare i nuovi eventi
        Cursor cal_da_seguire = syncCalendarList();

        /*
         * Aggiorna gli allarmi ancora validi e rimuove quelli non più presenti
         */
        for (FollowedCalendarEvent allarme : FollowedCalendarEvent.query(context.getContentResolver(), null, null)) {
            // shouldRescheduleAlarm itself deletes alarms whose event is gone, hidden or over, and
            // returns true only when the event row and the alarm row differ.
            if (shouldRescheduleAlarm(allarme)) {
                // When refreshAlarmRow returns false (no permission, no cursor, or no instance or
                // end could be found) the alarm is left as it is.
                if (refreshAlarmRow(allarme)) {
                    // The old alarm is cancelled before scheduling again, so the row never has two
                    // pending alarms.
                    allarme.cancelAlarm(context);

                    // A disabled row stays cancelled after its data is refreshed.
                    if (!allarme.disabled) {
                        allarme.schedule(context);
                    }
                }
            }
        }

        /*
         * Crea nuovi allarmi a partire dagli eventi nel db del sistema
         */
        ArrayList<CalendarEvent> alarmList = CalendarEvent.loadFromCalendars(context, cal_da_seguire);
        // The cursor is needed only for loading the events; it is closed here after
        // loadFromCalendars, also when it came back null.
        if (cal_da_seguire != null) {
            cal_da_seguire.close();
        }
        if(alarmList != null) {
            for (CalendarEvent m_event : alarmList) {
                /*
                 * Controllo che l'id evento non sia già presente nella tabella allarmi
                 */
                long m_eventID = m_event.id;
                // An event that already has an alarm row was handled by the loop above, so it is
                // skipped here.
                boolean alreadyPresent = FollowedCalendarEvent.existsForEvent(context.getContentResolver(), m_eventID);

                if (!alreadyPresent) {
                    // Null when no first instance or no end time could be computed; no row is
                    // stored then.
                    FollowedCalendarEvent alarmRecord = buildAlarmFromEvent(m_event);

                    // A returned id of -1 is treated as not stored, so nothing is scheduled for
                    // it.
                    if (alarmRecord != null && alarmRecord.getId() != -1L) {
                        // With recreateAlarms set, handleSync calls
                        // FollowedCalendarEvent.recreateAll after this method, so the new row is
                        // not scheduled here.
                        if (!recreateAlarms) {
                            alarmRecord.schedule(context);
                        }
                    }
                }
            }
        }
        AppLogger.logInfo(context, "ServiceSyncTbCalend", "fine sincronizzazione");
    }

    /**
     * Allinea la tabella dei calendari di Garvidex con i calendari di sistema e restituisce
     * i calendari visibili
     */
    private Cursor syncCalendarList(){

        // Android M Permissions change
        if (AppUtils.isMarshmallowOrLater()) {
            // Returns null without the permission; syncCalendarEvents passes that null on to
            // loadFromCalendars.
            if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return null; //non ho il permesso di leggere il calendar
            }
        }

        final String[] calendarProjection = {
                Calendars._ID,
                Calendars.VISIBLE
        };

        Cursor cal;
        cal = context.getContentResolver().query(Calendars.CONTENT_URI, calendarProjection, null, null, null);

        if (cal != null) {
            while (cal.moveToNext()) {

                boolean visibile;
                long calendarID = cal.getLong(cal.getColumnIndex(Calendars._ID));
                // A system calendar counts as visible only when VISIBLE equals 1.
                visibile = cal.getLong(cal.getColumnIndex(Calendars.VISIBLE)) == 1;

                //devo verificare se il calendario è presente all'interno della tabella calendari di garvidex

                String selection = "_id_cal_da_seguire=" + calendarID;
                Cursor cursor=null;
                try {
                    // The lookup is retried once after an SQLException; if it fails again the
                    // cursor stays null and this calendar is skipped.
                    cursor = context.getContentResolver().query(
                            ProviderUris.CAL_TO_FOLLOW_URI, null, selection, null, null);

                } catch (SQLException e) {
                    AppLogger.logInfo(context, "ServiceSyncTbCalend", "sincronizzaTbCalendari error");
                    try {
                        cursor = context.getContentResolver().query(
                                ProviderUris.CAL_TO_FOLLOW_URI, null, selection, null, null);
                    } catch (SQLException ex) {
                        // il calendario viene saltato
                    }
                }

                if(cursor!=null) {
                    ContentValues values_calendario = new ContentValues();

                    // A calendar not yet in the table is added, with visibile = 1, only while it
                    // is visible in the system; hidden ones are not added.
                    if (cursor.getCount() == 0) {  //nel caso bisogna aggiungere il calendario
                        if (visibile) {

                            values_calendario.put("_id_cal_da_seguire", calendarID);
                            values_calendario.put("visibile", 1);

                            context.getContentResolver().insert(
                                    ProviderUris.CAL_TO_FOLLOW_URI, values_calendario);
                        }
                    } else {

                        // For a known calendar that is still visible, the stored switch value is
                        // written back, keeping the user's choice; one no longer visible is
                        // removed from the table.
                        int switchCalendario;
                        // The fresh cursor stands before its first row, so moveToNext moves to the
                        // first row.
                        cursor.moveToNext();
                        switchCalendario = cursor.getInt(cursor.getColumnIndex("visibile"));
                        if (visibile) {              //ripristino lo switch come impostato in precedenza
                            values_calendario.put("visibile", switchCalendario);
                            context.getContentResolver().update(
                                    ProviderUris.CAL_TO_FOLLOW_URI, values_calendario, selection, null);

                        } else {                    //il calendario non è più visibile
                            context.getContentResolver().delete(
                                    ProviderUris.CAL_TO_FOLLOW_URI, selection, null);
                        }

                    }

                    cursor.close();

                }
            }
            cal.close();
        }

        // The caller owns this cursor of calendars with visibile = 1 and must close it.
        return context.getContentResolver().query(
                ProviderUris.CAL_TO_FOLLOW_URI, null, "visibile=1", null, null);
    }

    /**
     * Copies the event's fields into a new alarm row and derives its times. With DTEND they come
     * straight from the event; without it the start is the first instance from expandEventInstance
     * and the end adds DURATION. Returns null when either of those fails, otherwise the row from
     * FollowedCalendarEvent.insert.
     */
    private FollowedCalendarEvent buildAlarmFromEvent(CalendarEvent m_event) {
        FollowedCalendarEvent record = new FollowedCalendarEvent();
        record.eventId = m_event.id;
        record.title = m_event.title;
        record.calendarId = m_event.calendarId;
        record.rrule = m_event.rrule;
        record.duration = m_event.duration;
        record.dtStart = m_event.dtStart;
        record.dtEnd = m_event.dtEnd;
        record.lastDate = m_event.lastDate;
        record.allDay = m_event.allDay;
        record.availability = m_event.availability;

        // A DTEND of 0 means the provider left it empty, which is the case where DURATION
        // describes the length instead.
        if(m_event.dtEnd != 0) {  // if end date is present in database it takes precedence over duration
            if(m_event.allDay){
                record.startTime = AppUtils.fromUtcMillis(m_event.dtStart);
                record.endTime = AppUtils.fromUtcMillis(m_event.dtEnd);
                // A LAST_DATE of 0 means it is not set; the end of the event is then also the end
                // of its last occurrence.
                if(m_event.lastDate != 0){
                    record.lastOccurrenceEnd = AppUtils.fromUtcMillis(m_event.lastDate);
                }else{
                    record.lastOccurrenceEnd = record.endTime;
                }
            }else{
                record.startTime = m_event.dtStart;
                record.endTime = m_event.dtEnd;
                if(m_event.lastDate != 0){
                    record.lastOccurrenceEnd = m_event.lastDate;
                }else{
                    record.lastOccurrenceEnd = record.endTime;
                }
            }
        } else {            // if end date is not present:
            if(m_event.allDay){
                if(m_event.lastDate != 0){
                    record.lastOccurrenceEnd = AppUtils.fromUtcMillis(m_event.lastDate);
                }else{
                    // 0 marks that no end of the last occurrence is known.
                    record.lastOccurrenceEnd = 0;
                }
            }else {
                if (m_event.lastDate != 0) {
                    record.lastOccurrenceEnd = m_event.lastDate;
                } else if(isRruleWithEnd(m_event.rrule)) {
                    // Only a timed rule with UNTIL or COUNT and no LAST_DATE gets its last
                    // occurrence from expansion, ending DURATION after that start.
                    long lastOccurrence = expandEventInstance(context, m_event.id, false);
                    record.lastOccurrenceEnd = addDurationToTime(context, m_event.duration, lastOccurrence);
                }else{
                    record.lastOccurrenceEnd = 0;
                }
            }

            // All-day and timed events without DTEND both take their start from the first instance
            // in the search window.
            long firstInstance = expandEventInstance(context, record.eventId, true);
            if(firstInstance != 0){
                record.startTime = firstInstance;
            }else{
                return null;
            }

            // The end of the first instance is its start plus DURATION; an unparseable DURATION
            // gives 0 and no row is stored.
            long firstInstanceEnd = addDurationToTime(context, m_event.duration, firstInstance);
            if(firstInstanceEnd != 0){
                record.endTime = firstInstanceEnd;
            }else{
                return null;
            }
        }

        return FollowedCalendarEvent.insert(context.getContentResolver(), record);
    }

    /**
     * Rows of the exceptions table whose _idEventoCalendario equals the given id are rewritten to
     * "tutti" with attivato = 0.
     */
    private void updateWhiteList(long eventId) {
        AppLogger.logInfo(context, "ServiceSyncTbCalend", "updateTbWhiteList-> " + eventId);

        String whereComparisonStatement =
                "_idEventoCalendario='" + eventId + "'";

        ContentValues contentValues = new ContentValues();
        contentValues.put("_idEventoCalendario", "tutti");
        contentValues.put("attivato", 0);
        context.getContentResolver().update(
                ProviderUris.CALENDAR_EXCEPTIONS_URI, contentValues, whereComparisonStatement, null);
    }

    /**
     * Recomputes an existing row from its event with the same rules as buildAlarmFromEvent, marks
     * it active unless the event is flagged deleted, and updates it. Returns false without
     * permission, with a null cursor, or when the first instance or its end cannot be found
     * (nothing is written then). When the event row is not found it returns true without updating.
     */
    private boolean refreshAlarmRow(FollowedCalendarEvent record) {
        // Android M Permissions change
        if (AppUtils.isMarshmallowOrLater()) {
            if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return false; //non ho il permesso di leggere il calendar
            }
        }

        String selectionClausole = Events._ID + "=" + record.eventId;

        Cursor cursor = context.getContentResolver().query(
                Events.CONTENT_URI,
                CalendarEvent.PROJECTION, selectionClausole, null, null);
        if (cursor == null)
            return false;
        if (cursor.moveToFirst()) {
            CalendarEvent m_event = new CalendarEvent(cursor);
            cursor.close();

            record.title = m_event.title;
            record.calendarId = m_event.calendarId;
            record.rrule = m_event.rrule;
            record.duration = m_event.duration;
            record.dtStart = m_event.dtStart;
            record.dtEnd = m_event.dtEnd;
            record.lastDate = m_event.lastDate;
            record.allDay = m_event.allDay;
            record.availability = m_event.availability;

            // Unboxing makes this the same test as dtEnd != 0.
            if(Long.valueOf(m_event.dtEnd) != 0) {  // if end date is present in database it takes precedence over duration
                if(m_event.allDay){
                    record.startTime = AppUtils.fromUtcMillis(m_event.dtStart);
                    record.endTime = AppUtils.fromUtcMillis(m_event.dtEnd);
                    if(m_event.lastDate != 0){
                        record.lastOccurrenceEnd = AppUtils.fromUtcMillis(m_event.lastDate);
                    }else{
                        record.lastOccurrenceEnd = record.endTime;
                    }
                }else{
                    record.startTime = m_event.dtStart;
                    record.endTime = m_event.dtEnd;
                    if(m_event.lastDate != 0){
                        record.lastOccurrenceEnd = m_event.lastDate;
                    }else{
                        record.lastOccurrenceEnd = record.endTime;
                    }
                }
            } else {                        // if end date is not present:
                if(m_event.allDay){
                    if(m_event.lastDate != 0){
                        record.lastOccurrenceEnd = AppUtils.fromUtcMillis(m_event.lastDate);
                    }else{
                        record.lastOccurrenceEnd = 0;
                    }
                }else {
                    if (m_event.lastDate != 0) {
                        record.lastOccurrenceEnd = m_event.lastDate;
                    } else if(isRruleWithEnd(m_event.rrule)) {
                        long lastOccurrence = expandEventInstance(context, m_event.id, false);
                        record.lastOccurrenceEnd = addDurationToTime(context, m_event.duration, lastOccurrence);
                    }else{
                        record.lastOccurrenceEnd = 0;
                    }
                }

                long firstInstance = expandEventInstance(context, record.eventId, true);
                if(firstInstance != 0){
                    record.startTime = firstInstance;
                }else{
                    return false;
                }

                // record.duration was just copied from the event, so this is the same DURATION
                // buildAlarmFromEvent uses.
                long firstInstanceEnd = addDurationToTime(context, record.duration, firstInstance);
                if(firstInstanceEnd != 0){
                    record.endTime = firstInstanceEnd;
                }else{
                    return false;
                }
            }
            // An event the provider flags as deleted stays in the table but is set inactive.
            record.setActive(context, !m_event.deleted);
            FollowedCalendarEvent.update(context.getContentResolver(), record);
        }
        cursor.close();
        return true;
    }

    /**
     * Returns timeMillis plus the parsed DURATION, or 0 when the value cannot be parsed; callers
     * test for 0. "P3600S" is read as PT3600S, so a start of 0 gives 3600000.
     */
    public static long addDurationToTime(Context context, String durationString, long timeMillis) {
        /*
         * Aggiungo la durata dell'evento all'inizio dell'evento per stabilirne l'istante di fine
         */
        if (durationString.equals("P0D")) {
            // A zero-length "P0D" becomes one day, 86400000 ms.
            durationString = "P1D";
        }
        RecurrenceDuration duration = new RecurrenceDuration();

        try {
            duration.parse(durationString);
        } catch (DateException e) {
            AppLogger.logInfo(context, "ServiceSyncTbCalend", e.getMessage());
            return 0;
        }
        long durationTime = duration.getMillis();
        return timeMillis + durationTime;
    }

    /**
     * The row from FollowedCalendarEvent.getCurrent is scheduled at once when ServiceEventsHandler
     * runs and the ringer is normal. Otherwise the service is started if needed, the active state
     * is reset and the white list rebuilt before scheduling. Each non-disabled row from getPending
     * is then scheduled.
     */
    private void syncAlarms() {
        FollowedCalendarEvent alarmRecord = FollowedCalendarEvent.getCurrent(context.getContentResolver());
        if (alarmRecord != null) {
            if (ServiceEventsHandler.isServiceRunning(context) && ServiceUtils.isRingerNormal(context)) {
                alarmRecord.schedule(context);
            } else {
                if (!ServiceEventsHandler.isServiceRunning(context)) {
                    ServiceEventsHandler.startService(context);
                }
                // An exception while resetting the active state is printed and does not stop the
                // white list and the scheduling below.
                try {
                    FollowedCalendarEvent.resetActive(context);
                    FollowedCalendarEvent.setActiveState(context, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ServiceEventsHandler.createWhiteList(context, ServiceEventsHandler.StartSource.CALENDARIO);
                alarmRecord.schedule(context);
            }
        }

        for (FollowedCalendarEvent m_event : FollowedCalendarEvent.getPending(context.getContentResolver())) {
            if (!m_event.disabled) {
                m_event.schedule(context);
            }
        }
    }

    /**
     * Without READ_CALENDAR nothing runs. The table sync always comes first, so recreation and
     * rescheduling work on updated rows. Only one of the two flags is true for a given intent,
     * because each comes from a different action.
     */
    private void handleSync() {
        // Android M Permissions change
        if (AppUtils.isMarshmallowOrLater()) {
            if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_CALENDAR)) {
                return;
            }
        }
        syncCalendarEvents();

        if (recreateAlarms) {
            FollowedCalendarEvent alarm = FollowedCalendarEvent.getCurrent(getContentResolver());
            if (alarm != null) {
                // The current alarm is deactivated before recreateAll, which rebuilds every alarm
                // afterwards.
                alarm.deactivate(getApplicationContext(), false);
            }
            FollowedCalendarEvent.recreateAll(context);
        }

        if (updateAlarms) {
            syncAlarms();
        }
    }

    /**
     * Returns true only when the event still exists, is allowed and not over, and
     * findLastInstanceId finds its row different from the stored one. An alarm whose event fails
     * those checks is cancelled, deleted and cleared from the white list, and false is returned.
     * False is also returned without permission or cursor, and nothing is deleted then.
     */
    private boolean shouldRescheduleAlarm(FollowedCalendarEvent record) {
        // Android M Permissions change
        if (AppUtils.isMarshmallowOrLater()) {
            if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return false; //non ho il permesso di leggere il calendar
            }
        }

        // These defaults apply when the event is not found; !found alone then sends the row to
        // removal.
        long instanceStartInMillis = 0, instanceEndInMillis = 0;
        long currentTimeInMillis = System.currentTimeMillis();
        long instanceID = -1;
        boolean isCalendarVisible = false, isExcluded = false, isDeleted = false, isEnabled = false;
        String rrule = null;

        String selectionClausole = Events._ID + "=" + record.eventId;
        Cursor m_alarmCursor = null;
        try {
            m_alarmCursor = context.getContentResolver().query(
                    Events.CONTENT_URI,
                    CalendarEvent.PROJECTION, selectionClausole, null, null);
        } catch (SecurityException e1) {
            // With a SecurityException the cursor stays null, and the method returns false without
            // touching the alarm.
            AppLogger.logInfo(context, "ServiceSyncTbCalend", "controlla Equita Tabelle: Errore");
        }

        if (m_alarmCursor != null) {

            boolean found = m_alarmCursor.moveToFirst();
            if (found) {
                // These indexes are positions in CalendarEvent.PROJECTION and must follow any
                // change to its column order.
                instanceID = m_alarmCursor.getLong(0);
                isDeleted = m_alarmCursor.getInt(7) != 0;
                isEnabled = m_alarmCursor.getInt(14) == 1;
                rrule = m_alarmCursor.getString(8);
                isExcluded = m_alarmCursor.getInt(7) == 1
                        || CalendarEvent.isExcludedByRules(context, m_alarmCursor.getString(1), m_alarmCursor.getLong(4) == 1);
                // End and start as stored in the provider; 0 stands for an empty value and is kept
                // as 0 below.
                instanceEndInMillis = m_alarmCursor.getLong(6);
                instanceStartInMillis = m_alarmCursor.getLong(3);

                boolean allDay = m_alarmCursor.getLong(4) == 1;      //ALL_DAY

                //verifico se il calendario di riferimento nell'evento è impostato o meno per la sincronizzazione
                String where = "_id_cal_da_seguire=" + m_alarmCursor.getLong(5);
                // Visibility is read from the app's followed-calendars table; a calendar missing
                // from it leaves isCalendarVisible false, and the alarm is removed.
                Cursor cursorSwCal = context.getContentResolver().query(ProviderUris.CAL_TO_FOLLOW_URI, null, where, null, null);
                if (cursorSwCal != null) {
                    if (cursorSwCal.getCount() > 0) {
                        cursorSwCal.moveToFirst();
                        isCalendarVisible = cursorSwCal.getInt(cursorSwCal.getColumnIndex("visibile")) == 1;
                    }
                    cursorSwCal.close();
                }

                if (allDay) {
                    // Only positive values are converted, so 0 keeps meaning "no value" in the
                    // checks below.
                    if (instanceEndInMillis>0) {
                        instanceEndInMillis = AppUtils.fromUtcMillis(instanceEndInMillis);
                    }
                    if (instanceStartInMillis>0) {
                        instanceStartInMillis = AppUtils.fromUtcMillis(instanceStartInMillis);
                    }
                }
            }

            /*
             * L'allarme viene rimosso se l'evento non esiste più, è escluso o eliminato,
             * appartiene a un calendario non sincronizzato oppure è già terminato
             */
            if (!found || isExcluded || !isCalendarVisible || isDeleted || !isEnabled
                    || ((instanceEndInMillis>0) && (instanceEndInMillis < currentTimeInMillis))
                    || ((instanceEndInMillis == 0L) && (rrule == null) && (instanceStartInMillis < currentTimeInMillis))){
                // Reached when the event is missing, excluded, deleted, disabled or in an
                // unfollowed calendar, when its end is set and already past, or when it has no
                // end, no RRULE and a past start. A recurring event with no end stays.
                record.cancelAlarm(context);
                FollowedCalendarEvent.delete(context.getContentResolver(), record.getId());
                updateWhiteList(record.getId());
                m_alarmCursor.close();
                return false;
            } else {

                // A difference between the event row and the alarm row (any id other than -1) asks
                // the caller to refresh and reschedule.
                if (findLastInstanceId(instanceID) != -1) {
                    m_alarmCursor.close();
                    return true;
                }
            }
        }

        if (m_alarmCursor != null) {
            m_alarmCursor.close();
        }
        return false;
    }

    /**
     * Whether the system calendar still holds the event of this id (found and not deleted), so
     * that its alarm may run; false also without READ_CALENDAR.
     */
    public static boolean isEventInCalendar(Context context, long eventId) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Events.DELETED = 0 leaves out rows the provider only marks as deleted before they are
        // synced away.
        Cursor cursor = context.getContentResolver().query(Events.CONTENT_URI, new String[]{Events._ID},
                Events._ID + "=? AND " + Events.DELETED + "=0", new String[]{String.valueOf(eventId)}, null);
        if (cursor == null) {
            return false;
        }
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * JobIntentService needs one fixed job id per service class; 1000 is the id used for every
     * sync.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ServiceCalendarEventsHandler.class, 1000, work);
    }

    /**
     * Work items run one at a time on the service's thread; flags and context are set anew for
     * each before handleSync.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        try
        {
            if (intent.getAction() != null) {
                // Each action sets its flag. An intent without an action clears both, so a plain
                // sync does not repeat an earlier intent's work.
                recreateAlarms = intent.getAction().equals("RICREA_ALLARMI");
                updateAlarms = intent.getAction().equals("UPDATE_ALARMS");
            } else {
                recreateAlarms = false;
                updateAlarms = false;
            }
        }catch (NullPointerException e) {
            // context may not be set yet here, so the application context is passed directly; both
            // flags then keep the values of the previous work item.
            AppLogger.logError(getApplicationContext(), "ServiceSyncTbCalend", "onHandleWork()", e, true);
        }

        // Set before handleSync, because the instance methods it calls all read this field.
        context = getApplicationContext();

        try {
            // syncRunning is cleared on both paths, so a thrown exception does not leave it set.
            syncRunning = true;
            handleSync();
            syncRunning = false;
        } catch (Exception e) {
            syncRunning = false;
            AppLogger.logError(context, "ServiceSyncTbCalend", "onHandleWork error", e, true);
        }

        // the listener set before this sync is told once that it has ended
        CalendarEventsCallback listener = onUpdateListener;
        // The field is cleared before the call, so a listener set inside the callback is kept for
        // the next sync.
        onUpdateListener = null;
        if (listener != null) {
            listener.onCalendarEvents(context);
        }
    }

    /**
     * Told, on the service's thread, when the next sync has ended.
     */
    public interface CalendarEventsCallback {
        void onCalendarEvents(Context context);
    }

    /**
     * Static and shared by every run of the service; it is read and cleared once at the end of
     * each work item.
     */
    private static CalendarEventsCallback onUpdateListener;

    /**
     * Sets the listener told once, when the next sync has ended.
     */
    public static void setOnUpdateListener(CalendarEventsCallback listener) {
        onUpdateListener = listener;
    }
}
