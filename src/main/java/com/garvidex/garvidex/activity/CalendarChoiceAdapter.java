/*
 * Binds each system-calendar cursor row to the chooser layout, reading the display name and
 * account name columns. It also looks up the calendar's follow state in CalendarToFollow by its
 * _ID. The lookup runs on every bind, so each row scrolled into view makes one content resolver
 * query.
 */
package com.garvidex.garvidex.activity;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.garvidex.garvidex.calendar.CalendarToFollow;
import com.garvidex.garvidex.premium.R;

/**
 * One row per system calendar: its name, its account and whether it is followed (its
 * tbCalDaSeguire row is on). A calendar not stored yet counts as followed, as the sync adds it so.
 */
public class CalendarChoiceAdapter extends CursorAdapter {

    /**
     * Supplies the content resolver used for the follow-state lookup in bindView.
     */
    private final ActivitySceltaCalendari owner;

    public CalendarChoiceAdapter(Context context, ActivitySceltaCalendari owner, Cursor c, int flags) {
        super(context, c, flags);
        this.owner = owner;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching to parent; the list attaches the row, and bindView fills it.
        return LayoutInflater.from(context).inflate(R.layout.row_list_scelta_calendari, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.txt_Nome_Calendario)).setText(
                cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)));
        ((TextView) view.findViewById(R.id.txt_Account_Calendario)).setText(
                cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)));
        // The numeric _ID is turned into a string, because follow rows are looked up by a string
        // calendar id. For example, _ID 7 is looked up as "7".
        CalendarToFollow ct2f = CalendarToFollow.getByCalendarId(owner.getContentResolver(),
                String.valueOf(cursor.getLong(cursor.getColumnIndex(CalendarContract.Calendars._ID))));
        ((CheckBox) view.findViewById(R.id.chk_Calendario_Seguito)).setChecked(ct2f == null || ct2f.visible);
    }
}
