/*
 * While the service is bound, a receiver is registered on the process-local broadcast bus for the
 * SET_INTERRUZIONI action, and a static flag records the binding. setInterruptionMode posts that
 * action with the requested filter in the "modalita_filtro" extra, so any code in the process can
 * reach the receiver without a reference to the service. The broadcast is handled only while a
 * bind has registered the receiver. onUnbind clears the flag and drops the receiver.
 */
package com.garvidex.garvidex.Service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@TargetApi(21)
public class NotificListner extends NotificationListenerService {

    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {

    }


    /* true se il servizio notifiche e' attivo */
    private static boolean listening = false;

    /* receiver che monitorizza il cambio di modalita' interruzione da parte della app */
    private InterruptionReceiver receiver = null;

    /**
     * Static, so callers can check the bind state without a service instance; it is true between
     * onBind and onUnbind.
     */
    public static boolean isListening() {
        return listening;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Running onBind again resets the flag and re-registers a fresh receiver.
        onBind(intent);
        super.onTaskRemoved(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        try {
            listening = true;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // API 21

                if (receiver != null)
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                // Any earlier receiver was unregistered just above, so repeated binds never leave
                // two receivers handling one broadcast.
                receiver = new InterruptionReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.garvidex.garvidex.SET_INTERRUZIONI");
                filter.setPriority(1000);
                LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
            }

        } catch (Exception e) {
            // A failure here still leaves listening true even if no receiver got registered.
            e.printStackTrace();
        }

        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        listening = false;

        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            // Clearing the field lets the next onBind skip the unregister step.
            receiver = null;
        }

        return super.onUnbind(intent);
    }

    /**
     * Modifica l'impostazione di interruzioni
     */

    public static void setInterruptionMode(Context context, int filter) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.garvidex.garvidex.SET_INTERRUZIONI")
                .putExtra("modalita_filtro", filter));
    }

}
