/*
 * Binds each missed-call cursor row to a row layout. It shows the numero column and the
 * millisChiamata timestamp, formatted with both date and time for the device's locale.
 */
package com.garvidex.garvidex.activity;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.garvidex.garvidex.premium.R;

/**
 * One row per tbChiamatePerse entry: the number and when it called.
 */
final class MissedCallsAdapter extends CursorAdapter {

    /**
     * Used as the context that DateUtils formats the call time with.
     */
    private final ActivityChiamatePerse activity;

    MissedCallsAdapter(Context context, ActivityChiamatePerse activity, Cursor c, int flags) {
        super(context, c, flags);
        this.activity = activity;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_chiamata_persa, parent, false);
    }

    /**
     * getColumnIndexOrThrow throws if the cursor lacks numero or millisChiamata, instead of
     * handing back index -1 and failing later.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.row_chiamata_persa_numero)).setText(cursor.getString(cursor.getColumnIndexOrThrow("numero")));
        ((TextView) view.findViewById(R.id.row_chiamata_persa_data)).setText(DateUtils.formatDateTime(activity,
                cursor.getLong(cursor.getColumnIndexOrThrow("millisChiamata")),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    }
}
