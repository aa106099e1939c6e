/*
 * Moves the adapter's cursor to the tapped position to read the group title. It then returns
 * RESULT_OK with the row id as a decimal string and finishes.
 */
package com.garvidex.garvidex.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;

/**
 * Returns the chosen contact group: its id under "<package>.ID" and its title under "nomeGruppo".
 */
public final class GroupChoiceItemClickListener implements AdapterView.OnItemClickListener {

    public final ActivitySceltaGruppi activity;

    public GroupChoiceItemClickListener(ActivitySceltaGruppi activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = activity.groupsAdapter.getCursor();
        // The id arrives with the click, but the title must come from the adapter's cursor, which
        // has to be on the tapped row first.
        cursor.moveToPosition(position);
        Intent result = new Intent();
        // Only these two extras are returned; the caller's own extras are not copied into the
        // result.
        result.putExtra(activity.getPackageName() + ".ID", Long.toString(id));
        result.putExtra("nomeGruppo", cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE)));
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
