/*
 * Handles the status broadcast for an outgoing SMS, whose intent action carries the destination
 * number, and branches on the result code. On success it passes the number to SmsSentHandler and,
 * when SMS replies are enabled, to SmsActionHelper. When the radio is off or there is no service,
 * it queues a new SmsSendJob. A generic failure is only logged, with the number masked.
 */
package com.garvidex.garvidex.sms.listener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.SmsActionHelper;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.sms.SmsSendJob;
import com.garvidex.garvidex.sms.SmsSentHandler;

public class ListenerSmsSent extends BroadcastReceiver {
    /**
     * The tag is SmsSendJob's simple name, so these log lines appear under that class.
     */
    private static final String logTag = SmsSendJob.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action string stands for the destination number throughout this method.
        String phoneNumber = intent.getAction();
        if (phoneNumber != null) {
            // The last four characters (all of a shorter number) are masked, and the masked form is
            // used only in the failure log; the other branches pass the full action.
            phoneNumber = phoneNumber.substring(0, Math.max(0, phoneNumber.length() - 4)) + "****";
        }
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                AppLogger.logInfo(context, logTag, "SMS Sent: RESULT_OK");

                SmsSentHandler.handleSmsSent(context, intent.getAction());
                if (AppPreferences.isRespondSmsEnabled(context)) {   // Se abilitato rispondi con SMS
                    SmsActionHelper.notifySmsSent(
                            context
                            , intent.getAction());
                }

                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                AppLogger.logInfo(context, logTag, "SMS Sent: no service");
                // Both no-radio codes requeue the send, reading the message body from preferences
                // at this moment.
                new SmsSendJob(context, intent.getAction(), "JobSmsSend", AppPreferences.getSmsBody(context)).addJob();
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                AppLogger.logError(context, logTag,
                        "SMS Sent: generic failure, dest. number: "
                                + phoneNumber
                                + " error code: "
                                + intent.getIntExtra("errorCode", 0), null, true);
                break;
            // Any other result code is only logged; nothing is retried.
            default:
                AppLogger.logInfo(context, logTag, "SMS Sent: Errore invio");
                break;
        }
    }
}
