package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.ServiceUtils;
import com.garvidex.garvidex.utility.WakeLockFactory;
import com.garvidex.garvidex.preferences.AppPreferences;

/**
 * Intercetta SMS in arrivo
 */
public class BroadcastIncomingSms extends BroadcastReceiver {
    /**
     * Wake lock timeout of 60,000 ms, so the lock lapses on its own even if handling never reaches
     * the release below.
     */
    private static final int MAX_EXECUTION_TIME = 60 * 1000;

    private Context context;

    public BroadcastIncomingSms() {
    }

    public static IntentFilter createSmsFilter() {
        IntentFilter smsFilter = new IntentFilter();
        smsFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Impostata la priorità al massimo possibile per ricevere questo intent per primo
        smsFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        return smsFilter;
    }

    /**
     * Work with the received intent.
     *
     * @param intent After receiving a
     *               {@link Telephony.Sms.Intents#SMS_RECEIVED_ACTION}
     */

    private void handleIntent(Intent intent) {
        if (intent.getAction() == null) {
            AppLogger.logError(context, "BroadcastIncomingSms", "gestioneOnReceive() - > Intent.getAction() == null!!!", null, true);
            return;
        }

        if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            AppLogger.logInfo(context, "BroadcastIncomingSms", "SMS RECEIVED!!!");
            // The SMS is checked only when one of three mode and state pairs holds; otherwise
            // nothing is stored or counted.
            if ((Profile.hasExecutedProfile(context.getContentResolver()) && Profile.getRunningProfile(context.getContentResolver()).isSendSms()) || (FollowedCalendarEvent.hasExecutedEvent(context.getContentResolver()) && AppPreferences.isOptionA11(context)) || ((AppPreferences.getOptionC01(context) || AppPreferences.getOptionCe01(context)) && AppPreferences.isManualSmsEnabled(context)))  // Se è attivo il blocco SMS
                checkIncomingSms(intent);
        }

    }

    /**
     * @return true se il numero è in lista
     */
    private static boolean isNumberInList(Context context, String numero) {
        boolean found = false;
        // With no list loaded, no sender matches and the SMS never rings through.
        if (MainApplication.whiteList == null) return found;
        for (String entry : MainApplication.whiteList) {
            // An "allCalls" entry matches every sender. Other entries go through
            // PhoneNumberUtils.compare, so differently formatted forms of one number still match.
            if (entry.equalsIgnoreCase("allCalls") || PhoneNumberUtils.compare(context, entry, numero)) {
                found = true;
                break;
            }
        }
        return found;
    }


    private void onAllowedSms() {
        ServiceUtils.playDefaultNotificationSound(context);
    }

    private void checkIncomingSms(Intent pIntent) {
        Bundle extras = pIntent.getExtras();
        AppLogger.logInfo(this.context, "BroadcastIncomingSms", "controllaSmsInArrivo() -> Start routine check incoming SMS");
        Object[] pdus = (Object[]) extras.get("pdus");

        boolean senderAllowed = false;

        String phoneNumber = "";

        if (pdus != null) {
            // A multipart SMS arrives as several PDUs. Each matching PDU plays the notification
            // sound, and senderAllowed ends up holding the result of the last PDU.
            for (Object pdu : pdus) {
                SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
                phoneNumber = message.getOriginatingAddress();
                senderAllowed = isNumberInList(this.context, phoneNumber);
                if (senderAllowed) onAllowedSms();
            }
        } else {
            AppLogger.logError(this.context, "BroadcastIncomingSms", "controllaSmsInArrivo()  -> Error PDUS == null!!!!", null, true);
        }

        // The exception flag is stored first. It stays true only when the sender matched and the
        // ringer is not at normal.
        AppPreferences.setOptionA28(senderAllowed, this.context);

        if (senderAllowed && ServiceUtils.isRingerNormal(this.context)) {
            AppPreferences.setOptionA28(false, this.context);
        }
    }

    @Override
    public void onReceive(Context context, Intent pIntent) {
        PowerManager.WakeLock wakeLock = WakeLockFactory.createWakeLock(context);

        // Stored before handleIntent because the helper methods read this field, not a parameter.
        this.context = context;

        // Acquired with a timeout, so it lapses after MAX_EXECUTION_TIME if the release is never
        // reached.
        wakeLock.acquire(MAX_EXECUTION_TIME);

        handleIntent(pIntent);

        wakeLock.release();

    }
}
