/*
 * Posts a low-importance notification that clears when tapped and shows the number that got the
 * reply, on a channel it first registers on Oreo and later.
 */
package com.garvidex.garvidex.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.garvidex.garvidex.premium.R;

/**
 * Tells the user that an SMS reply went out.
 */
public class SmsActionHelper {

    private static final String CHANNEL_ID = "sms_sent";
    private static final int NOTIFICATION_SMS_SENT_ID = 2427;

    public static void notifySmsSent(Context context, String number) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Oreo on, and creating one again with the same id
        // does not add a second channel, so repeating this on every send is harmless.
        if (AppUtils.isOreoOrLater()) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.string_notifica_sms_inviato_title), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_chiamate)
                .setContentTitle(context.getString(R.string.string_notifica_sms_inviato_title))
                .setContentText(number)
                .setAutoCancel(true);
        // The fixed id makes a newer notice replace one still showing, so only the latest number
        // stays visible.
        nm.notify(NOTIFICATION_SMS_SENT_ID, builder.build());
    }
}
