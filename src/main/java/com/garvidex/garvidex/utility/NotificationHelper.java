/*
 * Builds, posts and cancels the app's notifications and shows its dialogs, all through static
 * methods. Each method that builds a notification first calls createNotificationChannel and then
 * fills a NotificationCompat.Builder on CHANNEL_ID. The show methods post the result under fixed
 * or derived ids, while the build methods return it for a caller such as the event service to post
 * or run in the foreground. Quick start state lives in two preferences, getOptionAb42 for minutes
 * and getOptionAb43 for the end time; scheduleTimedQuickStart writes them before
 * buildQuickStartNotification reads them through EventTimeFormatter. Notification taps and actions
 * lead to activities, system settings or BroadcastDisabilitaEventi, whose intents carry a
 * "notifica" extra naming the action, and dialog buttons call back into BaseActivity,
 * AppPreferences or the system.
 */
package com.garvidex.garvidex.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.garvidex.garvidex.activity.ActivityChiamatePerse;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.activity.BaseActivity;
import com.garvidex.garvidex.broadCast.BroadcastDisabilitaEventi;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.calendar.ScheduleItem;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.g.SnackBar;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Has only static methods and nested types. Posting a notification under an id already in use
 * replaces the one shown there, so the id constants below decide which notifications can be shown
 * side by side.
 */
public final class NotificationHelper {

    //costanti
    private static final String CHANNEL_ID = "568923";

    //Identificatori delle notifiche
    private static final int NOTIFICATION_INTERRUZIONI = 13489;
    /**
     * Base id for out-of-position notifications. The schedule item's id is added to it, so each
     * item gets its own notification, and showOutOfPositionNotification and
     * cancelOutOfPositionNotification must derive it the same way.
     */
    private static final int NOTIFICATION_OUT_OF_POSITION_ID = 42189;
    /**
     * Shared by several warning notifications (dialer, notification permission, alarms error), so
     * posting one replaces whichever of them is currently shown.
     */
    private static final int NOTIFICATION_RESIDUAL_ID = 57879;
    /**
     * Id of the location permission warning; being distinct from the residual id, it can stay up
     * next to those warnings.
     */
    private static final int NOTIFICATION_LOCATION_PREMISSION_ID = 12489;
    /**
     * Id of the missed calls notification; each new post replaces the earlier one rather than
     * stacking.
     */
    private static final int NOTIFICATION_MISSED_CALLS_ID = 2426;
    /**
     * The quick start notification; the event service posts it under the same id.
     */
    private static final int NOTIFICATION_QUICK_START = 3487;
    /**
     * The timed quick start notification; the event service and the widget cancel this id.
     */
    private static final int NOTIFICATION_TIMED_QUICK_START = 10101;

    /**
     * Turns a timestamp into a display clock time, and turns the stored quick start minutes
     * (getOptionAb42) into an hours:minutes string. formatTimes must run before either getter,
     * because both fields start as null and are filled only there.
     */
    public static class EventTimeFormatter {
        private final Context context;
        private final long millis;
        private String time;
        private String offsetTime;

        /**
         * The context is kept for the 24-hour check and the preference read; timestamp is in
         * milliseconds since the epoch.
         */
        public EventTimeFormatter(Context context, long timestamp) {
            this.context = context;
            this.millis = timestamp;
        }

        /**
         * Null until formatTimes has run. After that it holds the minutes as "HH:mm" or, if
         * parsing failed, the bare number.
         */
        public String getOffsetTime() {
            return offsetTime;
        }

        /**
         * Null until formatTimes has run; after that it holds the clock time of the timestamp.
         */
        public String getTime() {
            return time;
        }

        public EventTimeFormatter formatTimes() {
            SimpleDateFormat sdfTime;
            // Follows the device's 24-hour setting. A timestamp at 14:05 local time gives "14:05"
            // with the setting on, and "02:05 PM" (with the marker as the default locale writes
            // it) with it off.
            if (DateFormat.is24HourFormat(context)) {
                sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                sdfTime = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            }
            time = sdfTime.format(millis);

            // The minutes count is printed and then read back as a minutes field, so the date
            // parser splits it into hours and minutes. The parser is lenient by default, so 45
            // gives 00:45 and 90 rolls over into 01:30; both parsing and printing use the same
            // default time zone.
            SimpleDateFormat minutesFormat = new SimpleDateFormat("mm", Locale.getDefault());
            int minutes = AppPreferences.getOptionAb42(context);
            // On a parse failure offsetTime falls back to the bare minutes, for example "45", so
            // the notification still has text to show.
            try {
                Date date = minutesFormat.parse(String.valueOf(minutes));
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                if (date != null) offsetTime = sdf.format(date);
            } catch (ParseException e) {
                // To not quit with exception in case something happened
                offsetTime = String.valueOf(minutes);
            }
            // Returns itself so that construction, formatting and the getters can be chained.
            return this;
        }

    }

    /**
     * Callback that showInfoDialog runs after its OK button has dismissed the dialog; passing null
     * means OK only closes it.
     */
    public interface Action {
        void execute();
    }


    /*
    =================================================- PUBLIC METHODS -===================================================
     */

    public static void cancelOutOfPositionNotification(Context context, long id) {
        // The cast binds to id alone before the addition, so an item with id 7 cancels
        // notification 7 + 42189 = 42196, the same id showOutOfPositionNotification posted it
        // under.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel((int) id + NOTIFICATION_OUT_OF_POSITION_ID);
    }

    /**
     * Removes only the notification posted by showInterruptionsNotification, the one method here
     * that posts under this id.
     */
    public static void cancelInterruptionsNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_INTERRUZIONI);
    }

    /**
     * Posts the quick start notification and sets the alarm that stops it: the given minutes are
     * added to a timed start that still runs, or counted from now. 0 minutes is a start with no
     * end, so no stop alarm.
     */
    public static void scheduleTimedQuickStart(Context context, long minutes) {
        // Read once, so the extending check and the fresh end time below use the same instant.
        long now = System.currentTimeMillis();
        // extending is true only when getOptionCe01 is set and the stored end time getOptionAb43
        // is still in the future; otherwise the new minutes are counted from now.
        boolean extending = AppPreferences.getOptionCe01(context) && AppPreferences.getOptionAb43(context) > now;
        // With 0 minutes the stored minutes drop to 0 and the stop alarm is cancelled.
        // getOptionAb43 is left as it was, and buildQuickStartNotification shows the endless text
        // because it checks only the minutes.
        if (minutes == 0) {
            AppPreferences.setOptionAb42(0, context);
            AlarmScheduler.cancelQuickRunAlarm(context);
        } else {
            // Example of an extension: a running start with 30 stored minutes plus 15 more stores
            // 45, which the notification then shows as 00:45. The long sum is narrowed to int for
            // storage.
            AppPreferences.setOptionAb42((int) (extending ? AppPreferences.getOptionAb42(context) + minutes : minutes), context);
            // The old end time is read before it is overwritten. A start ending at T plus 15
            // minutes stores T + 15 × 60000 = T + 900000 ms; when not extending, the stored value
            // is now + 900000. The L suffix keeps the product in long arithmetic.
            AppPreferences.setOptionAb43((extending ? AppPreferences.getOptionAb43(context) : now) + minutes * 60000L, context);
            // Reads back the end time just written, so the stop alarm fires at the time the
            // notification shows.
            AlarmScheduler.scheduleQuickRunAlarm(AppPreferences.getOptionAb43(context), context);
        }
        // Posting comes after the preference writes because buildQuickStartNotification reads
        // them. Reusing the timed id makes repeated calls update a single notification.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_TIMED_QUICK_START, buildQuickStartNotification(context));
    }

    /**
     * Removes the quick start notification, plain or timed, and its stop alarm.
     */
    public static void stopQuickStart(Context context) {
        // Both ids are cancelled because the plain and the timed quick start use different ids and
        // the caller need not know which one is shown; cancelling an id with nothing posted has no
        // effect.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_QUICK_START);
        nm.cancel(NOTIFICATION_TIMED_QUICK_START);
        AlarmScheduler.cancelQuickRunAlarm(context);
    }

    /**
     * The notification the event service shows while it runs in the foreground.
     */
    public static Notification buildForegroundNotification(Context context) {

        // On Android 8 and later a notification posted on a channel that does not exist is not
        // shown, so the channel is created first if it is missing.
        createNotificationChannel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.string_notifica_servizio_attivo));
        builder.setSmallIcon(R.drawable.ic_moon);
        // Ongoing, so the user cannot swipe it away while the service runs.
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setColor(context.getResources().getColor(R.color.notification_accent_color));
        // Tapping opens ActivityMain. FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent
        // and updates its extras; recent Android versions require either FLAG_IMMUTABLE or
        // FLAG_MUTABLE.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, ActivityMain.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    /**
     * Posted under NOTIFICATION_INTERRUZIONI, the id cancelInterruptionsNotification removes;
     * tapping it opens the system notification listener settings.
     */
    public static void showInterruptionsNotification(Context context) {

        createNotificationChannel(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setContentTitle(context.getString(R.string.string_attenzione));
                        builder.setWhen(System.currentTimeMillis());
                        builder.setSmallIcon(R.drawable.ic_moon);
                        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher ));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // BigTextStyle lets the long explanation expand instead of being cut to a single line.
        bigTextStyle.bigText(context.getString(R.string.string_interruzioni));


        builder.setStyle(bigTextStyle);
        // Auto cancel removes the warning once the user taps it.
        builder.setAutoCancel(true);

        builder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        if (AppUtils.isNougatOrLater()){
            builder.setPriority(5);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        builder.setColor(AppUtils.getColorCompat(R.color.colore_sfondo_trasparente, context));

        // The user's light colour applies only when isOptionA03 is on; 500 and 1000 are the on and
        // off times in milliseconds. On Android 8 and later the channel's light settings take the
        // place of this call.
        if (AppPreferences.isOptionA03(context)) builder.setLights(AppPreferences.getOptionA04(context), 500, 1000);

        // Tapping opens the system notification listener settings. FLAG_CANCEL_CURRENT replaces
        // any earlier PendingIntent with the same intent and request code.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        notificationManager.notify(NOTIFICATION_INTERRUZIONI, builder.build());
    }

    /**
     * Builds the quick start notification without posting it; scheduleTimedQuickStart posts it
     * under NOTIFICATION_TIMED_QUICK_START. Its text comes from the minutes and end time in
     * getOptionAb42 and getOptionAb43, so those must be written before this is called.
     */
    public static Notification buildQuickStartNotification(Context context) {

        createNotificationChannel(context);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

                // The stored end time is the timestamp that gets formatted as the clock time.
                EventTimeFormatter etf = new EventTimeFormatter(context, AppPreferences.getOptionAb43(context));
                etf.formatTimes();
                String time       = etf.getTime();
                String offsetTime = etf.getOffsetTime();

        builder.setContentTitle(context.getString(R.string.string_notifica_avvio_rapido_content));

        // 0 minutes means an endless start with no end time to show. Otherwise, with 30 minutes
        // and an end at 14:05 in 24-hour mode, offsetTime "00:30" fills the placeholder in the
        // format string and " 14:05" is appended.
        if (AppPreferences.getOptionAb42(context) == 0)
                    builder.setContentText(context.getString(R.string.string_notifica_avvio_rapido_infinito));
                else
                    builder.setContentText(String.format(context.getString(R.string.string_widget_content_text), offsetTime) + " " + time);

                builder.setWhen(System.currentTimeMillis());
                builder.setSmallIcon(R.drawable.ic_moon);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher ));
                // Tapping does not remove it, and being ongoing it cannot be swiped away either,
                // so it stays until its id is cancelled, as stopQuickStart does.
                builder.setAutoCancel(false);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);

                builder.setOngoing(true); //non si può eliminare

                builder.setColor(context.getResources().getColor(R.color.notification_accent_color));
                if (AppPreferences.isOptionA03(context)) builder.setLights(AppPreferences.getOptionA04(context), 500, 1000);

                // Stop action
        Intent stopIntent = new Intent(context, BroadcastDisabilitaEventi.class);
        // The extra tells BroadcastDisabilitaEventi which action was pressed; the event actions
        // below use the same key with other values.
        stopIntent.putExtra("notifica", "AVVIO_RAPIDO");

        // Request code 1 and no data. The event actions carry an event URI as data, so they never
        // share this PendingIntent even where their request code is also 1.
        PendingIntent piStop = PendingIntent.getBroadcast(context, 1, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.addAction(R.drawable.ic_cancella, context.getString(R.string.string_disabilita_notifica_calendario), piStop);

        return builder.build();
    }

    /**
     * Builds, without posting, the ongoing notification for an active event: a calendar event when
     * fromCalendar is set, otherwise one of the app's profiles. fromSuspendedEvent switches the
     * icon, ticker and sub text, and offers resume instead of pause. silentActivation lets the
     * vibration and sound options fire, and a non-null originatingApps becomes the content text.
     * eventPid is the row id appended to the calendar or profile URI that the actions and the tap
     * target carry.
     */
    public static Notification buildEventNotification(
        Context context,
        String eventTitle,
        String eventStartTime,
        String eventEndTime,
        long eventPid,
        boolean fromCalendar,
        boolean isAllDay,
        boolean fromSuspendedEvent,
        boolean silentActivation,
        String originatingApps) {

        createNotificationChannel(context);

        //costruttore della notifica
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        // Content Title
        if (fromCalendar) {

            // All-day calendar events show no times, only the title, " - " and the all-day text.
            if (isAllDay) {
                String allDay = eventTitle + " - " + context.getString(R.string.string_all_day);
                builder.setContentTitle(allDay);
            } else {

                // Four placeholders: the from label, the start, the to label and the end.
                String mCadenzatura = "%s %s %s %s";
                String dalle  = context.getString(R.string.string_orario_dalle);
                String alle   = context.getString(R.string.string_orario_alle);

                String mTesto;
                String subText;
                // A blank title replaces the from label with the untitled text. A title "Meeting"
                // gives "Meeting - <from> 10:00 <to> 11:00", while an empty title gives " -
                // <untitled> 10:00 <to> 11:00".
                if (eventTitle.trim().isEmpty()) {
                    dalle = context.getString(R.string.string_senza_titolo);
                    subText     = String.format(mCadenzatura, dalle, eventStartTime, alle, eventEndTime);
                }
                else subText = String.format(mCadenzatura, dalle, eventStartTime, alle, eventEndTime);

                mTesto = eventTitle + " - " + subText;
                builder.setContentTitle(mTesto);
            }

        } else {
            // Content Title
            String dalle  = context.getString(R.string.string_orario_dalle);
            String alle   = context.getString(R.string.string_orario_alle);

            String mTesto;
            String subText;
            String mCadenzatura = "%s %s %s %s";

            // Same rule as the calendar branch; profiles have no all-day case.
            if (eventTitle.trim().isEmpty()) {
                dalle = context.getString(R.string.string_senza_titolo);
                subText     = String.format(mCadenzatura, dalle, eventStartTime, alle, eventEndTime);
            }
            else {
                subText     = String.format(mCadenzatura, dalle, eventStartTime, alle, eventEndTime);
            }
            mTesto = eventTitle + " - " + subText;

            builder.setContentTitle(mTesto);
        }

        // The sub text names the source, calendar or profile, and gets the suspended text in front
        // when the event is paused.
        if (fromSuspendedEvent) {
            if (!fromCalendar) {
                builder.setSubText(context.getString(R.string.string_notifica_evento_sospeso) + " - " + context.getString(R.string.string_notifica_title));
            } else {
                builder.setSubText(context.getString(R.string.string_notifica_evento_sospeso) + " - " + context.getString(R.string.string_notifica_calendario));
            }
        } else {
            if (!fromCalendar) {
                builder.setSubText(context.getString(R.string.string_notifica_title));
            } else {
                builder.setSubText(context.getString(R.string.string_notifica_calendario));
            }
        }

        // Without originatingApps no content text is set, only the title and the sub text.
        if(originatingApps != null) {
            String mTesto = context.getString(R.string.string_places) + ": " + originatingApps;
            builder.setContentText(mTesto);
        }

                builder.setWhen(System.currentTimeMillis());

                // A paused event shows the pause icon and its own ticker; a running one shows the
                // moon icon.
                if (!fromSuspendedEvent) {
                        builder.setTicker(context.getString(R.string.string_notifica_status_Ticket));
                        builder.setSmallIcon(R.drawable.ic_moon);
                }  else {
                        builder.setTicker(context.getString(R.string.string_notifica_status_Ticket_pausa));
                        builder.setSmallIcon(R.drawable.ic_pause);
                }

                Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                builder.setLargeIcon(icon);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setPriority(3);
                } else {
                        builder.setPriority(Notification.PRIORITY_DEFAULT);
                }


                builder.setColor(context.getResources().getColor(R.color.notification_accent_color));

                // Lights come from the device defaults here, not from the user's colour option
                // that the other notifications use.
                builder.setDefaults(Notification.DEFAULT_LIGHTS);

                // Ongoing and not auto cancelled, so it stays until its id is cancelled.
                builder.setOngoing(true);                         // non si può eliminare
                builder.setAutoCancel(false);

                // Vibrates for 500 ms only when both isOptionA06 and silentActivation are true.
                if (AppPreferences.isOptionA06(context) && silentActivation) {
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        		    v.vibrate(500L);
                }

                // The default notification sound plays under the same pairing, isOptionA08Bis
                // together with silentActivation.
                if(AppPreferences.isOptionA08Bis(context) && silentActivation)
                    ServiceUtils.playDefaultNotificationSound(context);

                Uri eventUri = null;

                if(fromCalendar) {

                    // Any exception while appending the id leaves eventUri null, and then the
                    // disable action below is not added.
                    try {
                        eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventPid);
                    } catch (Exception ignore) {}

                    // Repeats for the calendar path the ongoing and no-auto-cancel settings made
                    // above.
                    builder.setOngoing(true); //non si può eliminare
                    builder.setAutoCancel(false);

                    PendingIntent piBroadcast;
                    if (eventUri != null) { //se l'uri non è null
                        // Disable action
                        Intent disableIntent = new Intent(context, BroadcastDisabilitaEventi.class);
                        disableIntent.setData(eventUri);
                        disableIntent.putExtra("notifica", "EVENTO_DISABILITA_CALENDARIO");
                        // Request codes keep one notification's actions apart. Disable uses 0 when
                        // running and 1 when paused, pause uses 1 and resume uses 2. With the same
                        // component and URI, two actions sharing a code would make
                        // FLAG_CANCEL_CURRENT replace one with the other, since extras are not
                        // part of PendingIntent identity.
                        piBroadcast = PendingIntent.getBroadcast(context, (fromSuspendedEvent) ? 1 : 0, disableIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        builder.addAction(R.drawable.ic_cancella, context.getString(R.string.string_disabilita_notifica_calendario), piBroadcast);
                    }

                    // A running event offers pause and a paused one offers resume. Both reach
                    // BroadcastDisabilitaEventi with the event URI as data and the action named in
                    // the "notifica" extra.
                    if(!fromSuspendedEvent) {

                        // Pausa action
                        Intent pauseIntent = new Intent(context, BroadcastDisabilitaEventi.class);
                        pauseIntent.setData(eventUri);
                        pauseIntent.putExtra("notifica", "EVENTO_PAUSA_CALENDARIO");
                        // The ternary always gives 1 here, because this branch runs only when the
                        // event is not suspended.
                        piBroadcast = PendingIntent.getBroadcast(context, (fromSuspendedEvent) ? 2 : 1, pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        builder.addAction(R.drawable.ic_pause, context.getString(R.string.string_notif_pause), piBroadcast);
                    } else {


                        // resume action
                        Intent pauseIntent = new Intent(context, BroadcastDisabilitaEventi.class);
                        pauseIntent.setData(eventUri);
                        pauseIntent.putExtra("notifica", "EVENTO_RESUME_CALENDARIO");
                        // In this branch fromSuspendedEvent is true, so the code is 2.
                        piBroadcast = PendingIntent.getBroadcast(context, (fromSuspendedEvent) ? 2 : 1, pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        builder.addAction(R.drawable.ic_play, context.getString(R.string.string_notif_resume), piBroadcast);
                    }
                    // Creates an Intent for the Activity
                    Intent notifyIntent = new Intent(Intent.ACTION_VIEW).setData(eventUri);

                    // Tapping sends ACTION_VIEW for the calendar event URI to whichever app
                    // handles it.
                    PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(notifyPendingIntent);

                } else {

                    // Profile events use the app's own provider URI with the same id.
                    eventUri = ContentUris.withAppendedId(ProviderUris.EVENTS_URI, eventPid);
                    // Disable action
                    Intent disableIntent = new Intent(context, BroadcastDisabilitaEventi.class);
                    disableIntent.setData(eventUri);
                    disableIntent.putExtra("notifica", "EVENTO_DISABILITA_PROFILO");

                    // Same code scheme as the calendar branch. The profile URI as data keeps these
                    // PendingIntents apart from calendar ones with equal codes.
                    PendingIntent piBroadcast = PendingIntent.getBroadcast(context, (fromSuspendedEvent) ? 1 : 0, disableIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.addAction(R.drawable.ic_cancella, context.getString(R.string.string_disabilita_notifica_profilo), piBroadcast);

                    if(!fromSuspendedEvent) {

                        // Pausa action
                        Intent pauseIntent = new Intent(context, BroadcastDisabilitaEventi.class);
                        pauseIntent.setData(eventUri);
                        pauseIntent.putExtra("notifica", "EVENTO_PAUSA_PROFILO");
                        PendingIntent piBroadcastPause = PendingIntent.getBroadcast(context, (fromSuspendedEvent) ? 2 : 1, pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        builder.addAction(R.drawable.ic_pause, context.getString(R.string.string_notif_pause), piBroadcastPause);
                    } else {

                        // resume action
                        Intent resumeIntent = new Intent(context, BroadcastDisabilitaEventi.class);
                        resumeIntent.setData(eventUri);
                        resumeIntent.putExtra("notifica", "EVENTO_RESUME_PROFILO");
                        PendingIntent piBroadcastResume = PendingIntent.getBroadcast(context, (fromSuspendedEvent) ? 2 : 1, resumeIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        builder.addAction(R.drawable.ic_play, context.getString(R.string.string_notif_resume), piBroadcastResume);
                    }
                    // Creates an Intent for the Activity
                    Intent notifyIntent = new Intent(context, ActivityMain.class);

                    // ActivityMain receives the profile id in the scroll extra, the same extra
                    // that showOutOfPositionNotification sets.
                    notifyIntent.putExtra("garvidex.scroll.to.profilo", eventPid);

                    // Request code 0 when running and 1 when paused. Extras are not part of
                    // PendingIntent identity, so FLAG_CANCEL_CURRENT replaces any earlier
                    // ActivityMain PendingIntent with the same code, and the newest scroll target
                    // wins.
                    PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, (fromSuspendedEvent) ? 1 : 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(notifyPendingIntent);
                }

        return builder.build();
    }


    /**
     * Posts under the fixed id 43015, so a second emergency call replaces the first notice instead
     * of adding one; no tap target is set.
     */
    public static void showEmergencyCallNotification(Context context, String number) {

        createNotificationChannel(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setContentTitle(context.getString(R.string.string_lbl_Chiamate_Emergenza));

        // The number is shown as given, after the calls label.
        String text = context.getString(R.string.string_lbl_Chiamate) + ": " + number;
        builder.setContentText(text);

        builder.setTicker(context.getString(R.string.string_notifica_status_string_notifica_chiamate_perse_ticket));

        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_emergency);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(icon);
        builder.setAutoCancel(true);

        builder.setColor(context.getResources().getColor(R.color.notification_accent_color));
        if (AppPreferences.isOptionA03(context)) builder.setLights(AppPreferences.getOptionA04(context), 500, 1000);

        notificationManager.notify(43015, builder.build());
    }

    /**
     * Fixed text. Tapping opens ActivityChiamatePerse, and auto cancel removes the notification on
     * that tap.
     */
    public static void showMissedCallsNotification(Context context) {

        createNotificationChannel(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setContentTitle(context.getString(R.string.string_notifica_chiamate_perse_title));

        String text = context.getString(R.string.string_notifica_chiamate_perse_content);
        builder.setContentText(text);

        builder.setTicker(context.getString(R.string.string_notifica_status_string_notifica_chiamate_perse_ticket));

        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_chiamate);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(icon);
        builder.setAutoCancel(true);


        builder.setColor(context.getResources().getColor(R.color.notification_accent_color));
        if (AppPreferences.isOptionA03(context)) builder.setLights(AppPreferences.getOptionA04(context), 500, 1000);

        // Intento per tornare all'applicazione
        Intent intent = new Intent(context, ActivityChiamatePerse.class);
        // Request code 1 with FLAG_CANCEL_CURRENT replaces only an earlier PendingIntent for the
        // same activity and code.
        PendingIntent resumeIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(resumeIntent);

        // La notifica viene lanciata
        notificationManager.notify(NOTIFICATION_MISSED_CALLS_ID, builder.build());
    }


    /**
     * Notify the user he needs to set this application
     * as the default dialer application.
     */
    public static void showDialerDefaultDialog(BaseActivity view) {
        // Shows the request as a snackbar on the activity's root view; its OK action calls
        // showDefaultAppPermissionRequest on the same BaseActivity.
        SnackBar.makeWithCallback(
                view.getWindow().getDecorView().getRootView(),
                view.getString(R.string.string_notif_request_app_dialer_default),
                SnackBar.SnackAction.create(view::showDefaultAppPermissionRequest, view.getString(R.string.string_ok)),
                null,
                null
                );
    }

    /**
     * Notification form of the default dialer request, usable without an activity at hand; tapping
     * opens ActivityMain.
     */
    public static void showDialerPermissionNotification(Context context) {

        createNotificationChannel(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setContentTitle(context.getString(R.string.string_attenzione));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_attenzione);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher ));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(context.getString(R.string.string_notif_request_app_dialer_default));


        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(true);

        builder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        if (AppUtils.isNougatOrLater()){
            builder.setPriority(5);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        builder.setColor(AppUtils.getColorCompat(R.color.colore_sfondo_trasparente, context));

        if (AppPreferences.isOptionA03(context)) builder.setLights(AppPreferences.getOptionA04(context), 500, 1000);

        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, ActivityMain.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        notificationManager.notify(NOTIFICATION_RESIDUAL_ID, builder.build());
    }

    /**
     * messageId is a string resource id chosen by the caller, so one method serves different
     * location messages under one id. Tapping opens this app's page in the system settings.
     */
    public static void showLocationPermissionNotification(Context context, int messageId) {

        createNotificationChannel(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setContentTitle(context.getString(R.string.string_attenzione));
                            builder.setWhen(System.currentTimeMillis());
                            builder.setSmallIcon(R.drawable.ic_gps_location_disabled);
                            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher ));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(context.getString(messageId));


        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(true);
        // Ongoing keeps it from being swiped away, while auto cancel still removes it when tapped.
        builder.setOngoing(true);

        builder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        if (AppUtils.isNougatOrLater()){
            builder.setPriority(5);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        if (AppPreferences.isOptionA03(context)) builder.setLights(AppPreferences.getOptionA04(context), 500, 1000);

        // The package: URI points the details screen at this app.
        Intent applicationSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));

        builder.setContentIntent(PendingIntent.getActivity(context, 0, applicationSettingsIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        notificationManager.notify(NOTIFICATION_LOCATION_PREMISSION_ID, builder.build());
    }

    /**
     * Posts the string_msg_notif_permission_not_allowed text as a warning whose tap opens this
     * app's settings page.
     */
    public static void showNotificationPermissionNotification(Context context) {

        createNotificationChannel(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setContentTitle(context.getString(R.string.string_attenzione));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_attenzione);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher ));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(context.getString(R.string.string_msg_notif_permission_not_allowed));


        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(true);

        builder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        if (AppUtils.isNougatOrLater()){
            builder.setPriority(5);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        builder.setColor(AppUtils.getColorCompat(R.color.colore_sfondo_trasparente, context));

        if (AppPreferences.isOptionA03(context)) builder.setLights(AppPreferences.getOptionA04(context), 500, 1000);

        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        notificationManager.notify(NOTIFICATION_RESIDUAL_ID, builder.build());
    }



    /**
     * Posts one notification per schedule item. The item's title goes into the ticker, content
     * text and sub text, and its time range into the title.
     */
    public static void showOutOfPositionNotification(Context context, ScheduleItem scheduleItem) {

        createNotificationChannel(context);

        //costruttore della notifica
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        String title = scheduleItem.getTitle();
        String timeRange = scheduleItem.getTimeRange();
        long   id       = scheduleItem.getId();


        // Content Title
        builder.setTicker(String.format("%s %s", context.getString(R.string.string_ticker_notif_fuori_posiz), title));


        //a seconda dell'evento costruisco la stringa dell'intervallo di tempo con le opzioni allegate
        if (scheduleItem instanceof Profile) {
            // Profiles get the out-of-position prefix; any other ScheduleItem gets the calendar
            // label.
            builder.setContentTitle(String.format("%s %s", context.getString(R.string.string_subText_notif_fuori_posiz), timeRange));
        } else {
            builder.setContentTitle(String.format("%s %s", context.getString(R.string.string_notifica_calendario), timeRange));
        }

        builder.setContentText(String.format("%s %s", context.getString(R.string.string_title_notif_fuori_posiz), title));
        builder.setSubText(String.format("%s %s", context.getString(R.string.string_contentText_notif_fuori_posiz), title));

        builder.setWhen(System.currentTimeMillis());

        builder.setSmallIcon(R.drawable.ic_gps_location_disabled);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher );
        builder.setLargeIcon(icon);

        builder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        if (AppPreferences.isOptionA03(context)) builder.setLights(AppPreferences.getOptionA04(context), 500, 1000);

        //Creates an Intent for the Activity

        Intent notifyIntent = new Intent(context, ActivityMain.class);
        // ActivityMain scrolls to this item. The request code is the notification id, so
        // FLAG_CANCEL_CURRENT replaces only this item's earlier tap target.
        notifyIntent.putExtra("garvidex.scroll.to.profilo", id);
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, (int) id + NOTIFICATION_OUT_OF_POSITION_ID, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(notifyPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Same id that cancelOutOfPositionNotification computes, so a repeat for the same item
        // updates it in place.
        notificationManager.notify((int) id + NOTIFICATION_OUT_OF_POSITION_ID, builder.build());
    }

    /**
     * Shows the alarms error warning at most once while the isOptionAt78 flag stays true.
     */
    public static void showAlarmsErrorNotification(Context context) {

        // Once the flag is set, the method returns before touching the channel or the manager.
        if(AppPreferences.isOptionAt78(context)) return;

        createNotificationChannel(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        builder.setContentTitle(context.getString(R.string.string_attenzione));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_attenzione);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher ));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(context.getString(R.string.string_alarms_error));


        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(true);

        builder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        if (AppUtils.isNougatOrLater()){
            builder.setPriority(5);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        builder.setColor(AppUtils.getColorCompat(R.color.colore_sfondo_trasparente, context));

        // The flag is set right before posting, so every later call returns at the first check for
        // as long as the flag stays true.
        AppPreferences.setOptionAt78(context, true);
        notificationManager.notify(NOTIFICATION_RESIDUAL_ID, builder.build());
    }

    @SuppressLint("InflateParams")
    public static void showAlertDialog(Context context, String titolo, String testo) {

        // Title and text go through TextFormatter.formatHtml, so callers may pass markup; OK only
        // cancels the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog)
                .setCancelable(true)
                .setTitle(TextFormatter.formatHtml(titolo))
                .setMessage(TextFormatter.formatHtml(testo))
                .setPositiveButton("Ok", (dialog, which) -> dialog.cancel());

        builder.show();
    }


    /**
     * Opens link with ACTION_VIEW and then dismisses the dialog it belongs to; showInfoDialog uses
     * it for its link view.
     */
    private static class ActionClickListener implements View.OnClickListener {

        String link;
        Context context;
        Dialog alertDialog;

        public ActionClickListener(String link, Context context, Dialog alertDialog) {
            this.link = link;
            this.context = context;
            this.alertDialog = alertDialog;
        }

        @Override
        public void onClick(View view) {
            // The link string is parsed as a URI and handed to whatever app views it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
            // Dismissed after the activity starts, so the dialog is gone when the user comes back.
            alertDialog.dismiss();
        }
    }

    /**
     * Offers to open the notification listener settings, and returns the dialog so the caller can
     * dismiss it later.
     */
    public static AlertDialog showEnableInterruptionsDialog(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog)
                .setCancelable(true)
                .setTitle(TextFormatter.formatHtml(activity.getString(R.string.string_attenzione)))
                .setMessage(TextFormatter.formatHtml(activity.getString(R.string.string_interruzioni)))
                .setPositiveButton(R.string.string_abilitare, (dialog, which) -> {
                    // A device without that settings screen throws ActivityNotFoundException; it
                    // is swallowed, so the dialog still closes.
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    } catch (ActivityNotFoundException ignore) {}
                    dialog.cancel();
                })
                .setNegativeButton(R.string.string_btAnnulla, null);

        return builder.show();
    }

    /**
     * Not cancelable, so the user must choose OK or Cancel. Both listeners cast context to
     * BaseActivity, so the activity passed in must be one.
     */
    public static Dialog showDefaultDialerDialog(Activity context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog)
                .setTitle(TextFormatter.formatHtml(context.getString(R.string.string_attenzione)))
                .setIcon(R.drawable.ic_attenzione)
                .setCancelable(false)
                .setMessage(TextFormatter.formatHtml(context.getString(R.string.string_notif_request_app_dialer_default)))
                .setPositiveButton("Ok", new DialerDefaultClickListener(context))
                .setNegativeButton("Cancel", new ActivityDialogListener(context));

        // The shown dialog is returned so the caller can dismiss it.
        Dialog alertDialog = builder.show();
        return alertDialog;
    }

    /**
     * Cancel handler: closes the dialog, then reports the refusal to the BaseActivity through
     * onDefaultDialerDenied. The cast throws ClassCastException for any other activity.
     */
    private static class ActivityDialogListener implements DialogInterface.OnClickListener {

        Activity activity;

        public ActivityDialogListener(Activity baseActivity) {
            this.activity = baseActivity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            ((BaseActivity) activity).onDefaultDialerDenied();
        }
    }

    /**
     * OK handler: asks the BaseActivity to show the default app request, then closes the dialog.
     */
    private static class DialerDefaultClickListener implements DialogInterface.OnClickListener {

        Activity context;

        public DialerDefaultClickListener(Activity context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((BaseActivity)context).showDefaultAppPermissionRequest();
            dialog.cancel();
        }
    }

    /**
     * Info dialog with no action, no cancel button and no checkbox. It shows the premium store
     * link with its buy text but leaves the link view's own text in place.
     */
    public static void showPremiumInfoDialog(Context context, String titolo, String summary, Drawable icon) {
        showInfoDialog(context, titolo, summary, icon, null, false, false, true, true, false, context.getString(R.string.string_market_premium_adresse), null);
    }

    /**
     * Shows a custom, non-cancelable info dialog from layout_dialog_info. The booleans pick which
     * parts stay visible: the cancel button, the checkbox, the link and the buy text. link is the
     * target of the link view, and settingName is the preference key that the checkbox turns off.
     */
    public static void showInfoDialog(
            Context context,
            String titolo,
            String testo,
            Drawable icon,
            Action action,
            boolean showCancelButton,
            boolean showCheckBox,
            boolean showLink,
            boolean showTextBuyPremium,
            boolean showLinkText,
            String link,
            String settingName) {

        // Creo il dialogo e mostro il layout che ho creato con le specifiche opzioni
        Dialog builder = new Dialog(context, R.style.AlertDialog);
        builder.setCancelable(false);

        builder.setTitle(TextFormatter.formatHtml(context.getString(R.string.string_importante)));
        // The content view must be set before the findViewById calls below, which search it. Each
        // id looked up must exist in the layout, or the calls on the null result throw.
        builder.setContentView(R.layout.layout_dialog_info);

        TextView summaryText = builder.findViewById(R.id.info_layout_id_summary);
        summaryText.setText(testo);


        TextView titleText = builder.findViewById(R.id.info_title);
        titleText.setText(titolo);

        ImageView titleImg = builder.findViewById(R.id.info_title_img);
        titleImg.setImageDrawable(icon);

        //aggiungo il setOnClickListener al bottone ok con le specifiche azioni
        Button mOK = builder.findViewById(R.id.info_layout_btn_ok);
        // Dismisses first and then runs action, so action may open another dialog without this one
        // on top.
        mOK.setOnClickListener(v -> {
            builder.dismiss();
            if (action != null) {
                action.execute();
            }
        });

        //assegno il check box con il comportamento dipendente dal showCheckBox
        CheckBox checkBox = builder.findViewById(R.id.info_layout_checkBox);
        // The checkbox is looked up before this branch because the cancel handler reads it.
        if (showCancelButton) {
            View cancelButton = builder.findViewById(R.id.info_layout_btn_cancel);
            cancelButton.setOnClickListener(v -> {
                builder.dismiss();
                // la spunta disattiva l'impostazione indicata
                if (settingName != null && checkBox.isChecked()) {
                    // The key is written as false in the default shared preferences with apply,
                    // which saves asynchronously.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(settingName, false).apply();
                }
            });
        } else {
            builder.findViewById(R.id.info_layout_btn_cancel).setVisibility(View.GONE);
        }

        if (!showCheckBox) {
            checkBox.setVisibility(View.GONE);
        } else {
            // While the box is checked, OK is hidden; unchecking it shows OK again.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> mOK.setVisibility(!isChecked ? View.VISIBLE : View.GONE));
            checkBox.setVisibility(View.VISIBLE);
        }


        if (showLink) {
            // The buy text stays visible only when both showLink and showTextBuyPremium are set.
            if (!showTextBuyPremium) builder.findViewById(R.id.info_id_testo_buy_premium).setVisibility(View.GONE);

            TextView linkPremium = builder.findViewById(R.id.info_id_link);

            // Without showLinkText the link view keeps its layout text but still opens link when
            // tapped.
            if (showLinkText) {
                linkPremium.setText(link);
            }

            linkPremium.setOnClickListener(new ActionClickListener(link, context, builder));
        } else {
            // Without showLink both the link and the buy text are hidden, whatever
            // showTextBuyPremium says.
            builder.findViewById(R.id.info_id_link).setVisibility(View.GONE);
            builder.findViewById(R.id.info_id_testo_buy_premium).setVisibility(View.GONE);
        }

        builder.show();

    }

    /**
     * Shows the limited functionality message and offers to open this app's system settings page.
     */
    public static void showFunctionalityLimitedDialog(Context context) {

        // recupera il layout
        View promptsView;

        // casting necessario
        try {
            // If the inflater service is unavailable, the cast result is null and inflate throws;
            // the catch then returns without showing a dialog.
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            promptsView = li.inflate(R.layout.inflate_messaggio_interruzioni, null, false);
        } catch (NullPointerException ex) {
            return;
        }

        // Ottiene il costruttore della finestra di dialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog)
                .setView(promptsView)
                .setCancelable(true)
                .setTitle(TextFormatter.formatHtml("Functionality limited"))
                .setPositiveButton("Ok", (dialog, which) -> {
                    // apre le impostazioni dell'applicazione
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Uri.fromParts builds the same package: URI as the string form used elsewhere
                    // in this class.
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    context.startActivity(intent);
                    dialog.cancel();
                })
                .setNegativeButton(R.string.string_btAnnulla, (dialog, which) -> dialog.cancel());

        builder.show();
    }

    /**
     * Puts testo, HTML-formatted, into the dialog_messaggio view of layout and shows that layout
     * in a dialog; listener handles OK.
     */
    @SuppressLint("InflateParams")
    public static AlertDialog showMessageDialog(Context context, View layout, DialogInterface.OnClickListener listener, String testo) {

        TextView textView = layout.findViewById(R.id.dialog_messaggio);
        textView.setText(TextFormatter.formatHtml(testo));

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog)
                .setView(layout)
                .setCancelable(true)
                .setTitle(TextFormatter.formatHtml(context.getString(R.string.string_importante)))
                .setPositiveButton("Ok", listener);

        return builder.show();
    }

    /**
     * Creates the app's single notification channel on Android 8 and later; earlier versions have
     * no channels and skip this.
     */
    @SuppressLint("WrongConstant")
    private static void createNotificationChannel(Context context) {
        if (AppUtils.isOreoOrLater()) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setBypassDnd(true);

            if (AppPreferences.isOptionA03(context)) {
                channel.enableLights(true);
                channel.setLightColor(AppPreferences.getOptionA04(context));
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is absent. Android keeps a channel's settings
            // once it is created, so later changes to the light options do not reach an existing
            // channel.
            if (notificationManager != null &&
                notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Shows the FAQ help text with email addresses turned into tappable links.
     */
    public static void showFaqHelpDialog(Activity context) {
        TextView textView = new TextView(context);

        SpannableString text = TextFormatter.formatHtml(context.getText(R.string.string_help_Activity_FAQ));

        // Linkify here marks only email addresses; other addresses in the text stay plain.
        Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES);

        textView.setTextColor(AppUtils.getColorCompat(R.color.bianco, context));
        textView.setPadding(20, 20, 20, 20);
        textView.setTextSize(17);
        textView.setText(text);
        textView.setMovementMethod(new ScrollingMovementMethod());
        // Replaces the scrolling method set just above. LinkMovementMethod also scrolls, so the
        // text still scrolls and the links respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString title = TextFormatter.formatHtml(context.getString(R.string.string_Title_Help));

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context, R.style.AlertDialog)
                .setTitle(title)
                .setIcon(R.drawable.ic_help_dialog)
                .setView(textView)
                .setPositiveButton("Ok", (dialog, which) -> dialog.cancel());

        alt_bld.show();
    }

    /**
     * Mostra l'aiuto relativo ad una finestra di dettaglio.
     *
     * @param context           contesto che richiede il dialogo
     * @param text              riferimento al testo da mostrare contenuto in una stringa
     * @param optRequestingClass nome della classe richiedente l'aiuto
     */
    public static void showHelpDialog(Activity context, CharSequence text, String optRequestingClass) {

        // Unlike the FAQ dialog, no links are made here; the text only scrolls.
        TextView textView = new TextView(context);
        SpannableString sText = TextFormatter.formatHtml(text);
        textView.setTextColor(AppUtils.getColorCompat(R.color.bianco, context));
        textView.setPadding(20, 20, 20, 20);
        textView.setTextSize(17);
        textView.setText(sText);
        textView.setMovementMethod(new ScrollingMovementMethod());

        // Ottiene il costruttore della finestra di dialogo
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog)
                .setCancelable(true)
                .setIcon(R.drawable.ic_help)
                .setTitle(TextFormatter.formatHtml(context.getString(R.string.string_Title_Help_maschera) + " - " + optRequestingClass))
                .setView(textView)
                .setPositiveButton("Ok", (dialog, which) -> dialog.cancel()); // Aggiungo il pulsante "OK"

        // Costruisce la finestra di dialogo per la visualizzazione
        builder.show();
    }


    /**
     * Asks the user to rate the app. Rating opens the store page and sets setOptionA50 to true;
     * postponing stores the current time through setOptionA51. The dialog is not cancelable, so
     * one of the two buttons must be pressed.
     */
    public static void showRateAppDialog(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog)
                .setCancelable(false)
                .setTitle(TextFormatter.formatHtml(activity.getString(R.string.string_vota_app_title)))
                .setMessage(TextFormatter.formatHtml(activity.getString(R.string.string_vota_app_message)))
                .setPositiveButton(R.string.string_vota_app_bt_ok, (dialog, which) -> {
                    // apre la pagina dell'app nello store
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The market scheme targets the store app with this package's id.
                    intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                    activity.startActivity(intent);
                    AppPreferences.setOptionA50(true, activity);
                    dialog.cancel();
                })
                .setNegativeButton(R.string.string_vota_app_bt_rimanda, (dialog, which) -> {
                    // rimanda la richiesta di voto
                    AppPreferences.setOptionA51(System.currentTimeMillis(), activity);
                    dialog.cancel();
                });

        // Creo e Mostro la finestra di dialogo
        builder.show();
    }


    /**
     * Asks to uninstall the package named by packageName; OK starts the system uninstall flow for
     * it, which asks the user to confirm.
     */
    public static void showFreeCopyFoundDialog(Activity context, String packageName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog)
                .setTitle(TextFormatter.formatHtml(context.getString(R.string.string_attenzione)))
                .setIcon(R.drawable.ic_attenzione)
                .setMessage(TextFormatter.formatHtml(context.getString(R.string.string_trovato_copia_free)))
                .setPositiveButton("Ok", (dialog, which) -> {
                    // chiede la disinstallazione del pacchetto indicato
                    Uri packageUri = Uri.parse("package:" + packageName);
                    context.startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri));
                    dialog.cancel();
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        // Mostro il dialogo
        builder.show();
    }

    /**
     * Builds, without posting, the notification for the location foreground service; unlike the
     * event notifications it sets no content intent and no actions.
     */
    public static Notification buildLocationServiceNotification(Context context) {

        createNotificationChannel(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //costruttore della notifica
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        // Content Title
        builder.setContentTitle("Location foreground service");

        // The ticker reuses the missed calls ticker string.
        builder.setTicker(context.getString(R.string.string_notifica_status_string_notifica_chiamate_perse_ticket));

        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_my_location);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(icon);
        // Not auto cancelled, so a tap does not remove it while the service is running.
        builder.setAutoCancel(false);

        builder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        return builder.build();
    }
}
