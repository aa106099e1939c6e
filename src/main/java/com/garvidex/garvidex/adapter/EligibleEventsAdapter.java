package com.garvidex.garvidex.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvidex.garvidex.activity.ActivityWhiteListCalendario;
import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.iCalendar.EventRecurrence;
import com.garvidex.garvidex.iCalendar.DateException;
import com.garvidex.garvidex.iCalendar.RecurrenceDuration;
import com.garvidex.garvidex.iCalendar.RecurrenceFormatter;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.AppLogger;

/**
 * Gestisce l'interfaccia grafica del singolo elemento della lista eventi dal singolo Evento.
 */
public class EligibleEventsAdapter extends CursorAdapter{

    /**
     * The cursor last bound. Each bindView and openEvent moves it, so its current row is whichever
     * one was touched last.
     */
    private Cursor cursor;
    /**
     * Only event rows honour this; profile rows always hide the button.
     */
    private boolean hideDetailsButton;
    /**
     * Compared with ActivityWhiteListCalendario's class name. Equal means calendar-event rows;
     * anything else, null included, means profile rows.
     */
    private String listClassName;
    private ListView listView;
    private Context context;
    /**
     * Passed to AppUtils.getCalendarPreference when details are built.
     */
    private final Runnable detailsRunnable = new EventDetailsRunnable(this);
    /**
     * One listener instance is shared by the details button of every row.
     */
    private final View.OnClickListener clickListener = new ItemClickListener(this);

    /**
     * Leaves the extra fields unset; it is reached only through the public constructor.
     */
    private EligibleEventsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    public EligibleEventsAdapter(Context context, Cursor c, int flags, boolean hideDetailsButton, String listClassName, ListView listView) {
        this(context, c, flags);
        this.hideDetailsButton = hideDetailsButton;
        this.listClassName = listClassName;
        this.listView = listView;
        this.context = context;
    }

    /**
     * Returns null while no cursor has been bound or the bound one is closed.
     */
    public static String[] getEventDetails(EligibleEventsAdapter adapter) {
        return adapter.buildEventDetails();
    }

    /**
     * Parsa il cursor corrente restituendo una String[] contenente:
     * <ul compact=”“>
     * <li>Data dell'evento formattata correttamente</li>
     * <li>Descrizione della ricorrenza dell'evento</li>
     * </ul>
     *
     * @return String[]
     */
    private String[] buildEventDetails() {
        // The cursor is only set by bindView, so before the first bind this returns null.
        if(cursor==null || cursor.isClosed()) {
            return null;
        }
        // Costruisci l'evento
        FollowedCalendarEvent event = new FollowedCalendarEvent(cursor);
        String eventDateDetails = null;
        String eventReccurenceDetails = null;

        // Dettagli che andranno settati nel textview
        String[] eventDetails = new String[2];

        //Metto a disposizione tutti i valori dell'evento in variabili x comodità
        long dtstart = event.dtStart;
        long dtend = event.dtEnd;
        boolean allDay = event.allDay ;
        String rrule = event.getRrule();
        String eventTimezone = event.timezone;
        String duration = event.duration;
        // The local timezone is looked up on every call, alongside the event's own timezone.
        String localTimezone = AppUtils.getCalendarPreference(context,detailsRunnable);

        // End can be defined either by DTEND or by DURATION, according to RFC5545
        if (dtend == 0) {
            // A null duration here would throw; only an empty one is handled.
            if (!duration.isEmpty()) {
                RecurrenceDuration dur = new RecurrenceDuration();
                try {
                    dur.parse(duration); // parse the RFC2445 DURATION field
                }
                catch (DateException e) {
                    // On a parse failure the error is only logged, and the end is still computed
                    // from whatever the duration object holds.
                    AppLogger.logInfo(context, "CustomCursorAdapterEvents", e.getMessage());
                }
                // For example, PT1H is 3,600,000 ms, so a start of 1,000,000 gives an end of
                // 4,600,000.
                dtend = dur.getMillis() + dtstart; // calculate the end time in milliseconds UTC
            }
            else {
                dtend = dtstart; // handle this case by a zero length event
            }
        }

        Resources res = context.getResources();
        eventDateDetails = AppUtils.formatDateTimeRange(dtstart, dtend, System.currentTimeMillis(),  localTimezone, allDay, context);
        String timeZoneName = null;
        // All-day events get no timezone suffix.
        if (!allDay) {
            timeZoneName = AppUtils.getTimeZoneName(dtstart,localTimezone,eventTimezone);

        }
        // timeZoneName stays null for all-day events and whenever getTimeZoneName finds none, and
        // the date text is then left as it is.
        if(timeZoneName!=null){
            int startPos = eventDateDetails.length();
            // Two spaces separate the suffix, as in "10:00 - 11:00  CET".
            eventDateDetails = eventDateDetails + "  " + timeZoneName;
            SpannableStringBuilder span = new SpannableStringBuilder(eventDateDetails);
            // Change the color to "event_info_headline_transparent_color".
            int textColor = AppUtils.getColorCompat(R.color.event_info_headline_transparent_color,context);
            // The span colours only the appended suffix, from the old length to the new end.
            span.setSpan(new ForegroundColorSpan(textColor), startPos, eventDateDetails.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // toString drops the span, so only the plain text with the suffix is returned.
            eventDateDetails = span.toString();
        }
        if (!TextUtils.isEmpty(rrule)) {
            EventRecurrence recParser = new EventRecurrence();
            recParser.setRrule(rrule);

            Time weekStart = new Time(localTimezone);
            weekStart.set(dtstart);

            // All-day events are anchored in UTC so the recurrence start does not shift by the
            // local offset.
            if(allDay) {
                weekStart.timezone = "UTC";
            }

            recParser.setStart(weekStart);
            eventReccurenceDetails = RecurrenceFormatter.format(context, res, recParser, true, 0L);
        }

        // Index 1 stays null when the event has no RRULE, which later makes bindView hide the
        // recurrence row.
        eventDetails[0] = eventDateDetails;
        eventDetails[1] = eventReccurenceDetails;

        return eventDetails;
    }

    /**
     * Costruisce il testo da mostrare nel TextView riguardante i dettagli del profilo
     *
     * @return String con la descrizione del profilo
     */
    private String buildProfileText() {
        // Column 0 of a profile cursor is taken to be the profile id.
        long profileId = cursor.getLong( 0 );
        // A null profile, meaning no row has this id, makes the method return null, which leaves
        // the details line empty.
        Profile profile = Profile.getById(context.getContentResolver(), profileId);

        if( profile == null ) {
            return null;
        }

        // The description must not be null, because equals is called on it directly.
        String repeatText = profile.getRecurrenceDescription(context);
        // An empty repeat description means a one-off profile, worded by its relative day; any
        // value other than TODAY or NOW reads as tomorrow.
        if( repeatText.equals("")) switch (profile.getDayLabel()) {
            case "TODAY":
                repeatText = context.getString(R.string.today);
                break;
            case "NOW":
                repeatText = context.getString(R.string.now);
                break;
            default:
                repeatText = context.getString(R.string.tomorrow);
                break;
        }

        // The text reads: repeat text, from-word, start time, to-word, end time, separated by
        // single spaces. In 24-hour mode the time objects are appended through their toString.
        repeatText = repeatText + " " + context.getString(R.string.string_info_dalle) + " ";
        // Times follow the device's 12/24-hour setting.
        repeatText = repeatText + (DateFormat.is24HourFormat(context) ?
                profile.getStartTime():profile.getStartTime().to12HourString());
        repeatText = repeatText + " " + context.getString(R.string.string_info_alle) + " ";
        repeatText = repeatText + (DateFormat.is24HourFormat(context) ?
                profile.getEndTime():profile.getEndTime().to12HourString());
        return repeatText;
    }

    /**
     * Popola la riga con i dati dell'evento calendario o del profilo corrente.
     * @param view
     * @param context
     * @param cursor
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor is kept for buildEventDetails, buildProfileText and openEvent, which read its
        // current row.
        this.cursor = cursor;
        // Costruzione nome evento
        TextView nameEventoTV = (TextView) view.findViewById(R.id.txt_Evento_Row_List_Eventi);
        // This stays null for profile rows, or when building the event threw, so the calendar name
        // is not set below.
        FollowedCalendarEvent event = null;
        // The class name passed in selects between calendar-event rows and profile rows; the same
        // check recurs below.
        if( ActivityWhiteListCalendario.class.getName().equals( listClassName ) ) {
            try {
                event = new FollowedCalendarEvent(cursor);
                if(TextUtils.isEmpty(event.getTitle())){
                    nameEventoTV.setText(context.getString(R.string.string_senza_titolo));
                }else{
                    nameEventoTV.setText(event.getTitle());
                }
            }catch (NullPointerException e){
                // La riga resta senza nome
            }
        } else {
            // Profile rows read the name from the nomeEvento column.
            String nameEvento = cursor.getString(cursor.getColumnIndex("nomeEvento"));
            nameEventoTV.setText(nameEvento);
        }
        // Popola il bottone
        view.findViewById(R.id.imgBtnVisualizza).setOnClickListener(clickListener);
        // The listener was set just before this, even when the button is then hidden.
        if(hideDetailsButton) {
            view.findViewById(R.id.imgBtnVisualizza).setVisibility(View.GONE);
        }

        final TextView eventDetailsTV = (TextView) view.findViewById(R.id.events_Info);
        final TextView reccurenceDetailsTV = (TextView) view.findViewById(R.id.events_Info2);
        final TextView calendarNameTV = (TextView) view.findViewById(R.id.events_Info3);
        final TextView calendarlabelTV = (TextView) view.findViewById(R.id.label_Cal);
        // A recycled row may have hidden these views for its previous event.
        reccurenceDetailsTV.setVisibility(View.VISIBLE);
        calendarNameTV.setVisibility(View.VISIBLE);
        calendarlabelTV.setVisibility(View.VISIBLE);

        // TODO: Gestire l'interfaccia in caso di eccezioni alle ripetizioni!

        if( ActivityWhiteListCalendario.class.getName().equals( listClassName ) ) {
            // Elabora le due stringhe anche se dovessero essere nulle
            String details[] = buildEventDetails();
            // Setta gli attributi
            if (details != null) {
                // Ignora le TextView mancanti nel layout
                try {
                    // Reached only with non-null details; when details is null, both views keep
                    // the text they showed before.
                    eventDetailsTV.setText(details[0]);
                    reccurenceDetailsTV.setText(details[1]);
                } catch (NullPointerException e) {

                }
            }
        } else {
            // A null profile text shows as an empty line.
            eventDetailsTV.setText(buildProfileText());
        }

        if( ActivityWhiteListCalendario.class.getName().equals( listClassName ) && event != null && calendarNameTV != null ) {
            calendarNameTV.setText(event.calendarName);
        }
        // An empty recurrence line is hidden, and the calendar name laid out below it moves up
        // under the date line.
        if ( reccurenceDetailsTV != null && TextUtils.isEmpty(reccurenceDetailsTV.getText()) ) {
            reccurenceDetailsTV.setVisibility(View.GONE);
            // sposta il nome del calendario sotto i dettagli dell'evento
            RelativeLayout.LayoutParams paramsCreator = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The new params replace the view's whole layout params, margins included, leaving
            // only these two rules.
            paramsCreator.addRule(RelativeLayout.BELOW, R.id.events_Info2);
            paramsCreator.addRule(RelativeLayout.END_OF, R.id.label_Cal);
            if ( calendarNameTV != null ) {
                calendarNameTV.setLayoutParams(paramsCreator);
            }
        }

        // With no calendar name, both the name and its label are hidden.
        if ( calendarNameTV != null && TextUtils.isEmpty(calendarNameTV.getText()) ) {
            calendarNameTV.setVisibility(View.GONE);
            calendarlabelTV.setVisibility(View.GONE);
        }

        if( ActivityWhiteListCalendario.class.getName().equals( listClassName ) ) {
            ImageButton imgBTN = (ImageButton) view.findViewById(R.id.imgBtnVisualizza);
            imgBTN.setColorFilter(AppUtils.getColorCompat(R.color.sfondo, context));
        } else {
            // Profile rows always hide the button, even when hideDetailsButton is false.
            view.findViewById(R.id.imgBtnVisualizza).setVisibility(View.INVISIBLE);
        }


    }


    /**
     * Apre l'applicazione calendario e visualizza l'evento corrispondente alla riga del calendario cliccata.
     *
     * @param button
     */
    public void openEvent(View button){
        // The position comes from the row holding the button; moving the cursor changes the row
        // later reads see.
        int position = listView.getPositionForView(button);
        // For a view outside the list, getPositionForView gives -1, which leaves the cursor before
        // the first row, and the getLong below then throws.
        cursor.moveToPosition(position);
        // Column 1 is taken to be the calendar event id.
        long eventId = cursor.getLong(1);
        Uri calUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        // Only the calendar-event list opens the event; a click on a profile row does nothing.
        if (ActivityWhiteListCalendario.class.getName().equals(listClassName))
            button.getContext().startActivity(new Intent(Intent.ACTION_VIEW, calUri));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Both row kinds share one layout; bindView hides the parts a kind does not use.
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.row_list_scelta_eventi, parent, false);
    }
}
