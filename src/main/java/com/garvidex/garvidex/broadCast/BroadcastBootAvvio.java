package com.garvidex.garvidex.BroadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvidex.garvidex.Service.ServiceHandleEvents;

/**
 * Receiver that starts ServiceHandleEvents whenever it fires; it does no other work.
 */
public class BroadcastBootAvvio extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context,ServiceHandleEvents.class);
        context.startService(i);
    }

}
