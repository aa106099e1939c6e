package com.garvidex.garvidex.utility;

import android.content.Context;

import com.garvidex.garvidex.calendar.IncomingCall;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.sms.SmsSendJob;

/**
 * Keeps an unanswered, silenced caller in tbChiamate, under the window EmergencyNumberChecker
 * counts in (A10 minutes; that checker counts the calls when the emergency option is on). The
 * caller gets the SMS reply (the running profile's, or else the general one) once per window.
 */
public class CallHistoryWriter {

    private final Context context;
    private final String number;

    public CallHistoryWriter(Context context, String number) {
        this.context = context;
        this.number = number;
    }

    public void write() {
        // A null number stores nothing and sends no SMS.
        if (number == null) {
            return;
        }
        long now = System.currentTimeMillis();
        IncomingCall call = IncomingCall.getByNumber(context.getContentResolver(), number);
        if (call == null) {
            call = new IncomingCall();
            call.number = number;
            call.time = now;
            call.callCount = 1;
            IncomingCall.insert(context.getContentResolver(), call);
        } else if (now - call.time > AppPreferences.getOptionA10(context) * 60000L) {
            call.time = now;
            call.callCount = 1;
            IncomingCall.update(context.getContentResolver(), call);
        }

        // A running profile's own SMS option decides; otherwise the general reply setting.
        // SmsSentHandler stores when the reply went out.
        String text = null;
        Profile profile = Profile.getRunningProfile(context.getContentResolver());
        if (profile != null) {
            if (profile.isSendSms()) {
                text = profile.getSmsText();
            }
        } else if (AppPreferences.isRespondSmsEnabled(context)) {
            text = AppPreferences.getSmsBody(context);
        }
        // A reply goes out only after the window has restarted. Once SmsSentHandler stores the
        // send time, smsSentMillis is no longer below call.time until a later call resets time.
        // The send runs right away through run(), not through addJob.
        if (text != null && call.smsSentMillis < call.time) {
            new SmsSendJob(context, number, "JobSmsSend", text).run();
        }
    }
}
