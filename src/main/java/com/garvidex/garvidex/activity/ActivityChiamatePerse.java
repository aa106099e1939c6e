/*
 * Lists missed calls from the app's content provider and wires back, clear and item-tap listeners,
 * each built with this activity. The query runs in loadCalls on every onResume rather than in
 * onCreate, so the list shows the provider's current rows whenever the activity returns to the
 * foreground. Each pass builds a new adapter, and onDestroy closes the last cursor.
 */
package com.garvidex.garvidex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.premium.R;

public class ActivityChiamatePerse extends AppCompatActivity
{

    ListView callsListView;
    CursorAdapter callsAdapter;


    private View.OnClickListener backClickListener = new MissedCallsBackClickListener(this);

    private View.OnClickListener clearClickListener = new MissedCallsClearClickListener(this);

    private AdapterView.OnItemClickListener itemClickListener = new MissedCallsItemClickListener(this);

    private void loadCalls()
    {
        callsListView = (ListView) findViewById(R.id.actChiamPerse_ListView);
        // The previous pass's cursor is closed before its adapter is replaced. The new adapter
        // starts with a null cursor; changeCursor on the next line attaches the query result.
        if (callsAdapter != null) callsAdapter.changeCursor(null);
        callsAdapter = new MissedCallsAdapter(this, this, null, 0);
        // Rows are ordered by millisChiamata with the largest values first; a null projection
        // returns every column.
        callsAdapter.changeCursor(getContentResolver().query(ProviderUris.MISSED_CALLS_URI, null, null, null, "millisChiamata DESC"));
        callsListView.setAdapter(callsAdapter);
        callsListView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chiamate_perse);
        findViewById(R.id.actChiamPerse_Bt_Indietro).setOnClickListener(backClickListener);
        findViewById(R.id.actChiamPerse_Bt_Cancella).setOnClickListener(clearClickListener);
        setFinishOnTouchOutside(false);

        // getSupportActionBar returns null when the theme has no action bar, so the elevation is
        // set only when a bar exists.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setElevation(0.0F);
        }


    }

    @Override
    protected void onDestroy()
    {
        // changeCursor(null) closes the cursor the adapter holds before the activity is torn down.
        if (callsAdapter != null) callsAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        loadCalls();
        super.onResume();
    }

}
