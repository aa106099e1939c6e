/*
 * Turns a tap on a missed-calls row into the dial screen with that row's number filled in.
 * ACTION_DIAL does not place the call; the user still confirms in the dialer.
 */
package com.garvidex.garvidex.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

/**
 * Tapping a missed call opens the dialer with its number.
 */
final class MissedCallsItemClickListener implements AdapterView.OnItemClickListener {

    private final ActivityChiamatePerse activity;

    MissedCallsItemClickListener(ActivityChiamatePerse activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each list item is a cursor placed on the tapped row.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        // getColumnIndexOrThrow throws if the cursor has no "numero" column.
        String number = cursor.getString(cursor.getColumnIndexOrThrow("numero"));
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }
}
