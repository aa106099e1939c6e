package com.garvidex.garvidex.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps the round widget's countdown up to date while a timer runs: the minute tick and clock
 * changes (which only a registered receiver gets) ask WidgetRoundProvider to recalculate its state.
 * WidgetRoundProvider starts it with a timer and stops it when the timer ends.
 */
public class WidgetRoundService extends Service {

    private final BroadcastChangeTimeReceiver changeTimeReceiver = new BroadcastChangeTimeReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        // Ticks come once a minute. The two change actions also cover a clock or time zone set by
        // hand, which would otherwise leave the countdown stale until the next tick.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(changeTimeReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WidgetRoundProvider.requestCalculateStatus(this);
        // START_STICKY has the system recreate the service after a kill, passing a null intent.
        // The intent is not read here, so that case needs no check.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; leaving it out leaks the receiver past the
        // service.
        unregisterReceiver(changeTimeReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    /**
     * Gets the minute tick and clock changes while the service runs, and the repeating check alarm
     * that AlarmScheduler.registerCheckWidgetAlarm sets: each one redraws the countdown.
     */
    public static class BroadcastChangeTimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            WidgetRoundProvider.requestCalculateStatus(context);
        }
    }
}
