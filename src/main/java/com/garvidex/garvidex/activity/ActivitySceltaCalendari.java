/*
 * Lets the user pick one of the device's visible calendars from the Android calendar provider.
 * loadCalendars runs on every onResume. On API 23 and later it first checks READ_CALENDAR and, if
 * the permission is missing, requests it and stops without querying. Item taps and the cancel
 * button go to listeners built with this activity.
 */
package com.garvidex.garvidex.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.premium.R;

public class ActivitySceltaCalendari extends AppCompatActivity
{

    ListView calendarListView;
    CursorAdapter calendarAdapter;


    private View.OnClickListener cancelClickListener = new CalendarChoiceCancelClickListener(this);

    private void loadCalendars()
    {
        calendarListView = (ListView) findViewById(R.id.ListView_Scelta_Cal);
        // The previous pass's cursor is closed before its adapter is replaced.
        if (calendarAdapter != null) calendarAdapter.changeCursor(null);
        calendarAdapter = new CalendarChoiceAdapter(this, this, null, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // From API 23 calendar access is a runtime permission. The request is asynchronous, so
            // the calendars are queried on the resume that follows the answer.
            if (this.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            {
                // 123 is the request code passed back to the permission result callback.
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 123);
                // Returning here leaves the list without an adapter for this pass. If the
                // permission is refused, each later resume checks and asks again.
                return;
            }
        }

        // The "visible=1" selection keeps only calendars the provider marks as visible, and a null
        // projection returns all columns.
        calendarAdapter.changeCursor(getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, "visible=1", null, null));
        calendarListView.setAdapter(calendarAdapter);
        calendarListView.setOnItemClickListener(new CalendarChoiceItemClickListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scelta_calendari);
        findViewById(R.id.bt_scelta_cal_cancel).setOnClickListener(cancelClickListener);
        setFinishOnTouchOutside(false);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setElevation(0.0F);
        }


    }

    @Override
    protected void onDestroy()
    {
        // Closing through changeCursor(null) releases the calendar cursor when the activity ends.
        if (calendarAdapter != null) calendarAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        loadCalendars();
        super.onResume();
    }

}
