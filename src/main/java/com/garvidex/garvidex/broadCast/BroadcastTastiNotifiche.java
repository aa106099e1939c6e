/*
 * Marks the row named by the intent's data URI as available (availability set to 1) through the
 * content resolver, then starts ServiceHandleEvents; intents without data are ignored.
 */
package com.garvidex.garvidex.BroadCast;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garvidex.garvidex.Service.ServiceHandleEvents;

public class BroadcastTastiNotifiche extends BroadcastReceiver {
    private void markAvailable(Context context, Uri eventoUri)
    {
        ContentValues cv = new ContentValues();
        cv.put("availability", 1);
        // Null selection and arguments leave the update scoped to the URI alone, and the returned
        // row count is not checked.
        context.getContentResolver().update(eventoUri, cv, null, null);
        Intent i = new Intent(context, ServiceHandleEvents.class);
        context.startService(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getData()!=null)
        {
            markAvailable(context,intent.getData());
        }
    }

}
