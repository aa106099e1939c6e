/*
 * Shows a list of events for the user to choose from, serving two callers. The "Activity" extra in
 * the launching intent decides which provider URI is queried and which title is shown. The same
 * string is also passed to EligibleEventsAdapter together with the list view. loadEvents rebuilds
 * the adapter and requeries on every onResume, after super.onResume.
 */
package com.garvidex.garvidex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.adapter.EligibleEventsAdapter;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.premium.R;

public class ActivitySceltaEventi extends AppCompatActivity
{


    ListView eventsListView;
    CursorAdapter eventsAdapter;
    
    final AdapterView.OnItemClickListener itemClickListener = new EventChoiceItemClickListener(this);
    
    private final View.OnClickListener cancelClickListener = new EventChoiceCancelClickListener(this);

    private final View.OnClickListener allEventsClickListener = new AllEventsClickListener(this);

    private void loadEvents()
    {

        eventsListView = (ListView) findViewById(R.id.ListView_Scelta_Evento);
        // The launching intent must carry extras; getExtras() is dereferenced without a check. The
        // "Activity" string names the calling activity's class and is handed to the adapter along
        // with eventsListView.
        eventsAdapter = new EligibleEventsAdapter(this, null, 0, false, getIntent().getExtras().getString("Activity"), eventsListView);

        // Dato che questa activity viene utilizzata sia per scegliere eventi
        // interni che esterni, prima di fare la query devo capire quale caso
        // si sta verificando.

        // Se la richiesta arriva da ActivityWhiteListCalendario devo cercare gli
        // eventi del calendario
        if (ActivityWhiteListCalendario.class.getName().equals(
                getIntent().getExtras().getString("Activity")))
        {
            eventsAdapter.changeCursor(getContentResolver().query(ProviderUris.CALENDAR_URI, null, null, null, null));
        }


        else // altrimenti ho a che fare con eventi interni
        {
            eventsAdapter.changeCursor(getContentResolver().query(ProviderUris.EVENTS_URI, null, null, null, null));
        }

        eventsListView.setAdapter(eventsAdapter);
        eventsListView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scelta_evento);

        // The same test as in loadEvents. For example, an extra equal to
        // "com.garvidex.garvidex.activity.ActivityWhiteListCalendario" gives the calendar-events
        // title. Any other value, or a missing key (getString returns null and equals is false),
        // gives the internal-events title.
        if (ActivityWhiteListCalendario.class.getName().equals(
                getIntent().getExtras().getString("Activity")))
        {
            setTitle(getString(R.string.String_Activity_Scelta_Eventi_Title__Eventi_Calendario));
        }

        else
        {
            setTitle(getString(R.string.String_Activity_Scelta_Eventi_Title_Eventi_Interni));
        }

        ((TextView) findViewById(R.id.bt_Annulla_Scelta_Eventi)).setOnClickListener(cancelClickListener);
        ((TextView) findViewById(R.id.bt_Tutti_Eventi)).setOnClickListener(allEventsClickListener);
        setFinishOnTouchOutside(false);


        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setElevation(0.0F);
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        loadEvents();
    }


}
