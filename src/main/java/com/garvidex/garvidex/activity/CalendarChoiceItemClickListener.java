package com.garvidex.garvidex.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AdapterView;

import com.garvidex.garvidex.calendar.CalendarToFollow;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;

/**
 * A tap on a calendar turns following it on or off in tbCalDaSeguire, then syncs the events again
 * so that tbCalendario holds the followed calendars' events.
 */
public final class CalendarChoiceItemClickListener implements AdapterView.OnItemClickListener {

    public final ActivitySceltaCalendari owner;

    public CalendarChoiceItemClickListener(ActivitySceltaCalendari owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentResolver cr = owner.getContentResolver();
        // CursorAdapter reports the _ID column as the row id, which is the key
        // CalendarChoiceAdapter looks up.
        String calendarId = String.valueOf(id);
        CalendarToFollow ct2f = CalendarToFollow.getByCalendarId(cr, calendarId);
        if (ct2f == null) {
            // Not stored yet, so followed: the tap stores it as not followed.
            Cursor c = (Cursor) parent.getItemAtPosition(position);
            ct2f = new CalendarToFollow();
            ct2f.calendarId = calendarId;
            ct2f.visible = false;
            ct2f.name = c.getString(c.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
            ct2f.type = CalendarToFollow.CalendarType.ANDROID_CALENDAR;
            ct2f.accountName = c.getString(c.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));
            CalendarToFollow.insert(cr, ct2f);
        } else {
            ct2f.visible = !ct2f.visible;
            CalendarToFollow.update(cr, ct2f);
        }
        // Rebinding reads tbCalDaSeguire again in bindView, so the checkbox follows the stored
        // state without a new query.
        owner.calendarAdapter.notifyDataSetChanged();
        // Every tap queues its own full sync, so quick toggles queue several syncs.
        ServiceCalendarEventsHandler.enqueueWork(owner, ServiceCalendarEventsHandler.createIntent(owner));
    }
}
