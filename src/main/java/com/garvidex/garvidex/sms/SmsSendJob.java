/*
 * Sends one SMS now through run, or posts itself to the main looper through addJob to send again
 * after a fixed delay.
 */
package com.garvidex.garvidex.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import com.garvidex.garvidex.sms.listener.ListenerSmsSent;
import com.garvidex.garvidex.utility.AppLogger;

/**
 * Sends one SMS reply. The sent result reaches ListenerSmsSent, whose intent action is the
 * destination number; addJob sends it again later when there was no service.
 */
public class SmsSendJob implements Runnable {

    /**
     * 60 * 1000 ms, one minute, the delay addJob waits before running the send again.
     */
    private static final long RETRY_DELAY_MILLIS = 60 * 1000;

    private final Context context;
    private final String number;
    private final String tag;
    private final String message;

    public SmsSendJob(Context context, String number, String tag, String message) {
        // Keeps only the application context, so a job waiting in the Handler queue holds no
        // Activity or Service.
        this.context = context.getApplicationContext();
        this.number = number;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public void run() {
        AppLogger.logInfo(context, tag, "Send SMS");
        // The action differs per number, so under Intent.filterEquals FLAG_UPDATE_CURRENT replaces
        // only the pending intent for this same number.
        Intent sent = new Intent(context, ListenerSmsSent.class).setAction(number);
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, sent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // No delivery intent is passed, so only the sent result is reported.
        SmsManager.getDefault().sendTextMessage(number, null, message, sentIntent, null);
    }

    public void addJob() {
        // Each call posts this same instance through a new Handler, so calling addJob twice
        // schedules two sends.
        new Handler(Looper.getMainLooper()).postDelayed(this, RETRY_DELAY_MILLIS);
    }
}
