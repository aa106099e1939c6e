package com.garvidex.garvidex.sms;

import android.content.Context;

import com.garvidex.garvidex.calendar.IncomingCall;

/**
 * Stores the time an SMS reply went out on the caller's tbChiamate row.
 */
public class SmsSentHandler {

    /**
     * When the number has no tbChiamate row, nothing is stored. CallHistoryWriter compares this
     * time with the row's time to decide whether to reply again.
     */
    public static void handleSmsSent(Context context, String number) {
        IncomingCall call = IncomingCall.getByNumber(context.getContentResolver(), number);
        if (call != null) {
            call.smsSentMillis = System.currentTimeMillis();
            IncomingCall.update(context.getContentResolver(), call);
        }
    }
}
