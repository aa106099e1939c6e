package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.utility.AppLogger;

/**
 * Volume monitor registered by ServiceEventsHandler while it runs: a ringer mode change that the
 * app did not make itself (its own changes happen with the receiver unregistered or the monitor
 * switched off) asks for the running events to be checked again, so a profile or calendar event
 * whose ringer was put back to normal is applied again.
 */
public class RingerModeReceiver extends BroadcastReceiver {

    /**
     * ServiceEventsHandler registers the receiver with this filter.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // Low priority: this receiver only reacts and never needs to come before others.
        filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast replayed at registration is not a change.
        if (isInitialStickyBroadcast() || !AppPreferences.isVolumeMonitorEnabled(context)) {
            return;
        }
        // -1 is logged when the broadcast carries no ringer mode.
        AppLogger.logInfo(context, "RingerModeReceiver", "Ringer mode changed: " + intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1));
        // Only the check of the running events is asked for. The ringer is not touched here.
        ServiceEventsHandler.scheduleRestart(context);
    }
}
