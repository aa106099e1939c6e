package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvidex.garvidex.service.ServiceEventsHandler;

/**
 * Receiver that starts ServiceEventsHandler whenever it fires; it does no other work.
 */
public class BroadcastBootAvvio extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context,ServiceEventsHandler.class);
        context.startService(i);
    }

}
