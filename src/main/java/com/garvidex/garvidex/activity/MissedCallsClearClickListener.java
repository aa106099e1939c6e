/*
 * Deletes every row behind the missed-calls URI, then hands the activity's list adapter a fresh
 * cursor so the list shows the now empty table.
 */
package com.garvidex.garvidex.activity;

import android.view.View;

import com.garvidex.garvidex.database.ProviderUris;

/**
 * The clear button deletes every missed call and empties the list.
 */
final class MissedCallsClearClickListener implements View.OnClickListener {

    private final ActivityChiamatePerse activity;

    MissedCallsClearClickListener(ActivityChiamatePerse activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.getContentResolver().delete(ProviderUris.MISSED_CALLS_URI, null, null);
        // Only this new query, newest call first, makes the list show the delete.
        activity.callsAdapter.changeCursor(activity.getContentResolver().query(ProviderUris.MISSED_CALLS_URI, null, null, null, "millisChiamata DESC"));
    }
}
