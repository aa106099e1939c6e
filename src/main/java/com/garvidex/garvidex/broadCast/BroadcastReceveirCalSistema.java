package com.garvidex.garvidex.BroadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvidex.garvidex.Service.ServiceHandleEvents;
import com.garvidex.garvidex.data.CalendarHelper;

/**
 * On a system calendar change, syncs the local calendar data and then restarts ServiceHandleEvents
 * so it sees the synced events.
 */
public class BroadcastReceveirCalSistema extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        CalendarHelper dbHelper = new CalendarHelper(context);
        dbHelper.syncWithSystemCalendar();
        Intent i = new Intent(context,ServiceHandleEvents.class);
        context.startService(i);

    }
}
