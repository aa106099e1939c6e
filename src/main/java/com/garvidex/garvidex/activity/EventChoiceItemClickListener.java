package com.garvidex.garvidex.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

/**
 * Returns the chosen event to the caller: the caller's own extras come back unchanged, with the
 * event id under "<package>.ID" and its name under "<package>NOME_EVENTO_CAL_ANDROID".
 */
public final class EventChoiceItemClickListener implements AdapterView.OnItemClickListener {

    public final ActivitySceltaEventi activity;

    public EventChoiceItemClickListener(ActivitySceltaEventi activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = activity.eventsAdapter.getCursor();
        // Moving the shared cursor to the clicked row makes the name read below belong to it.
        cursor.moveToPosition(position);
        Intent result = new Intent();
        result.putExtras(activity.getIntent().getExtras());
        // The id goes out as a string, not a long, so callers have to read it with getStringExtra.
        result.putExtra(activity.getPackageName() + ".ID", Long.toString(id));
        result.putExtra(activity.getPackageName() + "NOME_EVENTO_CAL_ANDROID",
                cursor.getString(cursor.getColumnIndex("nomeEvento")));
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
