/*
 * Drives a round countdown widget from broadcasts: the click PendingIntents built in
 * bindClickIntents send actions back to onReceive, which starts, extends or cancels a timer and
 * then redraws. Timer state is a start and an end time in AppPreferences, where a start of 0 means
 * no timer, plus the static isInfinite flag for endless mode. refreshWidget picks the endless,
 * idle or countdown view, each built on a fresh RemoteViews and published to every instance by
 * updateAudioModeButton. The static request methods let other code post status broadcasts to this
 * receiver, and they skip the broadcast when no instance is placed.
 */
package com.garvidex.garvidex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garvidex.garvidex.activity.ActivitySettings;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WidgetRoundProvider extends AppWidgetProvider {
    /**
     * Endless-mode flag shared by every receiver instance in the process; it is not stored in
     * AppPreferences, so a new process starts with it false and refreshWidget then goes by the
     * stored start time alone.
     */
    private static boolean isInfinite = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled before the custom actions below are examined.
        super.onReceive(context, intent);

        if (intent.getAction() == null)
            return;

        // controllo versione free
        if(AppUtils.isFreeVersionLimited(context)) {
            // Under the free-version limit this shows for any non-null action, including standard
            // broadcasts already handled by super, and every custom action is skipped.
            Toast.makeText(context, context.getText(R.string.string_dialog_freeVersion_summary), Toast.LENGTH_LONG).show();
            return;
        }
        switch (intent.getAction()) {
            case STATUS_CHANGE_ACTION:
                long endTime = intent.getLongExtra(EXTRA_TIME_END, 0L);
                long minutes = intent.getLongExtra(EXTRA_MINUTES, 0L);

                // Minutes of 0 or -1 mean an endless timer, and requestSetStatus(context, 0L, 0L)
                // from the infinite choice gives 0; for any other value the minutes serve only to
                // choose this branch and the end time carries the timer.
                isInfinite = minutes == 0 || minutes == -1;

                if(!isInfinite){
                    // The end time the countdown reads.
                    AppPreferences.setWidgetRoundTimeEnd(context, endTime);

                    // The start is kept when a timer already runs, so a new end only lengthens the
                    // span that calculateProgress measures against.
                    if (!isTimerActive(context)) {
                        AppPreferences.setWidgetRoundTimeStart(context, System.currentTimeMillis());
                    }

                    // Only a finite timer starts WidgetRoundService and registers the check alarm;
                    // the endless path does neither.
                    context.startService(new Intent(context, WidgetRoundService.class));

                    AlarmScheduler.registerCheckWidgetAlarm(context);
                }

                refreshWidget(context);
                break;

            case RESET_ACTION:
                // The alarm is cancelled first; stopTimer then clears both the start time and
                // isInfinite, so the refresh always lands on the idle view.
                AlarmScheduler.cancelCheckWidgetAlarm(context);
                stopTimer(context);
                refreshWidget (context);
                break;

            case CALCULATE_STATUS_ACTION:
                refreshWidget(context);
                break;

            case ACTION_WIDGET_SETTING:
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no activity
                // task to start into.
                context.startActivity(new Intent(context, ActivitySettings.class)
                        .setAction("settings_widget").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;

            case ACTION_ADD_5_MINUTES:
            case ACTION_ADD_15_MINUTES:
            case ACTION_ADD_60_MINUTES:
            case ACTION_SET_INFINITE:
                // Maps the four quick actions to a minute count; -100 marks the infinite choice
                // and is never a real duration, so exactly one of the two branches below runs.
                int minuteAdded = 0;
                if(intent.getAction().equals(ACTION_ADD_5_MINUTES))
                    minuteAdded = 5;
                else if(intent.getAction().equals(ACTION_ADD_15_MINUTES))
                    minuteAdded = 15;
                else if(intent.getAction().equals(ACTION_ADD_60_MINUTES))
                    minuteAdded = 60;
                else if(intent.getAction().equals(ACTION_SET_INFINITE))
                    minuteAdded = -100;

                // For a positive count, WidgetRoundService and the check alarm are started before
                // ServiceEventsHandler.setTimer runs, so they are started even when setTimer
                // reports failure.
                if(minuteAdded > 0){
                    context.startService(new Intent(context, WidgetRoundService.class));

                    AlarmScheduler.registerCheckWidgetAlarm(context);

                    boolean opCompleted = ServiceEventsHandler.setTimer(context, minuteAdded);
                    // The widget redraws only when setTimer reports success: the status change
                    // stores the timer's end (the quick start end time) and redraws.
                    if(opCompleted) {
                        requestSetStatus(context, AppPreferences.getOptionAb43(context), minuteAdded);
                    }
                }
                else if(minuteAdded == -100){
                    // The infinite choice passes 0 minutes to setTimer and, on success, posts end
                    // 0 and minutes 0, which STATUS_CHANGE_ACTION reads as endless: it sets
                    // isInfinite and stores no start or end time.
                    boolean opCompleted = ServiceEventsHandler.setTimer(context, 0);
                    if(opCompleted) {
                        requestSetStatus(context, 0L, 0L);
                    }
                }

                break;

            case ACTION_CHANGE_AUDIOMODE:
                // Idle means no stored start and the endless flag off: then the button flips the
                // stored audio mode and redraws idle. Otherwise the same button cancels the timer,
                // and because stopTimer clears the start and the flag, the refresh below shows
                // idle.
                if (AppPreferences.getWidgetRoundTimeStart(context) == 0 && !isInfinite) { //Controlla se il timer è attivo
                    AppPreferences.setWidgetRoundAudioMode(context, !AppPreferences.isWidgetRoundAudioMode(context));
                    showIdleState(context);

                } else {
                    //MODO TIMER ATTIVO
                    ServiceEventsHandler.cancelTimer(context);
                    stopTimer(context);
                    refreshWidget(context);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onEnabled (Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshWidget(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        // Removing any one instance ends the timer for all of them, since the start, the end and
        // the flag are shared by every instance.
        stopTimer(context);
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Clearing the flag and the start time together is what isTimerActive and refreshWidget read
     * as idle; the stored end time is left unchanged.
     */
    private void stopTimer(Context context) {
        isInfinite = false;
        //A 0 corrisponde l'assenza del timer
        AppPreferences.setWidgetRoundTimeStart(context, 0L);

        //Fermare il servizio che aggiorna il widget
        Intent intent = new Intent(context, WidgetRoundService.class);
        context.stopService(intent);
    }

    /**
     * The order of checks matters: the endless path stores no start time, so testing isTimerActive
     * first would draw an endless timer as idle.
     */
    private void refreshWidget(Context context) {
        if (isInfinite) {
            showTimer(context, -100);
            return;
        }
        if (!isTimerActive(context)) {
            showIdleState(context);
            return;
        }

        // Calcolo il momento in cui deve terminare (in relazione ad ora) e il tempo in minuti
        double millisLeft = AppPreferences.getWidgetRoundTimeEnd(context) - System.currentTimeMillis();
        double millisPerMinute = 60000d;
        // Rounding the minutes left plus 0.5 gives their floor + 1, so a partial minute counts up: 90 s left
        // gives 2 and 30 s gives 1. The result turns negative only once the end is more than a
        // minute past; 0 is shown as "<1".
        int minutes = (int) Math.round(millisLeft / millisPerMinute + 0.5d);

        //Controllare se il tempo e passato e disattiva il tutto
        if (minutes < 0) {
            // An expired timer is stopped here as part of a redraw, so any refresh, such as
            // onUpdate or CALCULATE_STATUS_ACTION, can end it.
            stopTimer(context);
            showIdleState(context);
            return;
        } else {
            showTimer(context, minutes);
        }
    }

    /**
     * Every visibility the idle view changes is set again here, because each call starts from a
     * fresh RemoteViews; minutes is read only in the finite case, so the -100 passed for endless
     * mode never shows.
     */
    private void showTimer(Context context, int minutes) {


        // Preparare componenti grafici
        RemoteViews remoteViews = createViews(context);
        boolean is24HourMode = android.text.format.DateFormat.is24HourFormat(context);

        // Cambia visibilità per i componenti grafici che devono essere visati in modalità "countdown"
        remoteViews.setViewVisibility(R.id.widget_round_time_left, isInfinite ? View.INVISIBLE : View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_round_time, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_round_time_clock, View.GONE);

        //modifica il testo che indica i minuti
        remoteViews.setTextViewText(R.id.widget_round_time,
                String.valueOf(isInfinite ? "∞" : (minutes > 0 ? minutes : "<1")));


        //Aggiorna l'ora di fine
        Date end = new Date(AppPreferences.getWidgetRoundTimeEnd(context));
        // The end time is formatted even in endless mode, where this view is hidden and the stored
        // end comes from an earlier timer or is 0.
        remoteViews.setTextViewText(R.id.widget_round_time_left,
                formatTime(end, is24HourMode));

        remoteViews.setViewVisibility(R.id.widget_round_extended_date, View.GONE);

        //Mostra o nasconde i pulsanti + 5 -15 - 60
        remoteViews.setViewVisibility(R.id.widget_round_add_5, isInfinite ? View.INVISIBLE : View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_round_add_15, isInfinite ? View.INVISIBLE : View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_round_add_60, isInfinite ? View.INVISIBLE : View.VISIBLE);

        //Mostra o nasconde il pulsante infinito
        remoteViews.setViewVisibility(R.id.widget_round_set_infinite, !isInfinite ? View.VISIBLE : View.INVISIBLE);

        if(!isInfinite) {
            //Cambia minuti ad minuto a seconda del tempo
            remoteViews.setViewVisibility(R.id.widget_round_string_minutes, View.VISIBLE);
            remoteViews.setTextViewText(R.id.widget_round_string_minutes,
                    context.getResources().getString(minutes <= 1 ? R.string.string_title_minute : R.string.string_title_minutes));

            // The span is stored end minus stored start, and minutes is the rounded-up count from
            // refreshWidget, so the bar shows the elapsed share of the span.
            remoteViews.setProgressBar(R.id.widget_round_progress_bar, 100,
                    (int) calculateProgress(AppPreferences.getWidgetRoundTimeEnd(context) - AppPreferences.getWidgetRoundTimeStart(context), minutes), false);
        }
        else{
            // Endless mode always shows a full bar.
            remoteViews.setProgressBar(R.id.widget_round_progress_bar, 100,
                    100, false);
        }



        //Associa l'azione ai pulsanti
        bindClickIntents(context, remoteViews);

        //aggiorna il widget riabilita le action
        updateAudioModeButton(context, remoteViews, AppPreferences.isWidgetRoundAudioMode(context));
    }

    private void showIdleState(Context context) {
        RemoteViews remoteViews = createViews(context);

        boolean is24HourMode = android.text.format.DateFormat.is24HourFormat(context);
        // The idle clock text is 25sp with a 24-hour clock and 21sp otherwise.
        if (is24HourMode) {
            remoteViews.setTextViewTextSize(R.id.widget_round_time_clock, TypedValue.COMPLEX_UNIT_SP, 25f);
        }
        else {
            remoteViews.setTextViewTextSize(R.id.widget_round_time_clock, TypedValue.COMPLEX_UNIT_SP, 21f);

        }

        remoteViews.setViewVisibility(R.id.widget_round_add_5, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_round_add_15, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_round_add_60, View.VISIBLE);

        remoteViews.setViewVisibility(R.id.widget_round_set_infinite, View.VISIBLE);

        //Rende invisibile il tempo quando il timer non e attivo
        remoteViews.setViewVisibility(R.id.widget_round_time, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_round_time_clock, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_round_time_left, View.GONE);

        remoteViews.setViewVisibility(R.id.widget_round_extended_date, View.VISIBLE);

        remoteViews.setViewVisibility(R.id.widget_round_string_minutes, View.GONE);
        remoteViews.setTextViewText(R.id.widget_round_time_left, "");
        remoteViews.setProgressBar(R.id.widget_round_progress_bar, 100, 0, false);

        bindClickIntents(context, remoteViews);

        //aggiorna il widget riabilita le action
        updateAudioModeButton(context, remoteViews, AppPreferences.isWidgetRoundAudioMode(context));
    }

    private static RemoteViews createViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_round_layout);
    }


    private static boolean isTimerActive(Context context) {
        // Only a zero start time marks no timer; the endless mode lives in isInfinite and is not
        // seen here.
        return AppPreferences.getWidgetRoundTimeStart(context) != 0;
    }

    public static boolean hasNoWidgets(Context context) {
        ComponentName widget = new ComponentName(context, WidgetRoundProvider.class);
        // True when no instance of this provider is placed in any widget host.
        return AppWidgetManager.getInstance(context).getAppWidgetIds(widget).length == 0;
    }

    //Richiede di calcolare la situazione
    public static void requestCalculateStatus(Context context) {
        // Each request method returns without broadcasting when no instance exists, so callers
        // need no check of their own.
        if (hasNoWidgets(context)) return;
        context.sendBroadcast(new Intent(context, WidgetRoundProvider.class).setAction(CALCULATE_STATUS_ACTION));
    }

    //Richiede di impostare lo stato
    public static void requestSetStatus(Context context, long end, long minutes) {
        // Sends STATUS_CHANGE_ACTION with the end in epoch millis and a minute count; a count of 0
        // or -1 makes the widget endless, and the end is then not stored.
        if (hasNoWidgets(context)) return;
        context.sendBroadcast(new Intent(context, WidgetRoundProvider.class)
                .setAction(STATUS_CHANGE_ACTION)
                .putExtra(EXTRA_TIME_END, end)
                .putExtra(EXTRA_MINUTES, minutes));
    }

    public static void requestReset(Context context) {
        if (hasNoWidgets(context)) return;
        context.sendBroadcast(new Intent(context, WidgetRoundProvider.class).setAction(RESET_ACTION));
    }


    private static final String STATUS_CHANGE_ACTION = "com.garvidex.garvidex.widget_round_set_status_ACTION";
    private static final String CALCULATE_STATUS_ACTION = "com.garvidex.garvidex.widget_round_calculate_status_ACTION";
    private static final String RESET_ACTION = "com.garvidex.garvidex.widget_round_reset_ACTION";

    private static final String ACTION_WIDGET_SETTING = "action_widget_settings";
    private static final String ACTION_ADD_5_MINUTES = "action_add_5";
    private static final String ACTION_ADD_15_MINUTES = "action_add_15";
    private static final String ACTION_ADD_60_MINUTES = "action_add_60";
    private static final String ACTION_SET_INFINITE = "action_set_infinite";
    private static final String ACTION_CHANGE_AUDIOMODE = "action_audio_mode";

    private static final String EXTRA_TIME_END = "extra_intent_time_end";
    private static final String EXTRA_MINUTES = "extra_intent_minutes";


    // Percentuale di tempo trascorso rispetto alla durata del timer
    private static long calculateProgress(long timerDuration, int remainingTime){
        // Long division truncates toward zero: a span of 900000 ms with 10 minutes left gives
        // (900000 - 600000) * 100 / 900000 = 33.
        return ((timerDuration - (remainingTime * 60000)) * 100L) / timerDuration;
    }

    /**
     * Sets the audio button icon and pushes the whole view to every instance, so this call is what
     * publishes both showTimer and showIdleState. While idle it writes vibrationEnable back as the
     * audio mode and through setOptionA45, and shows the vibration or silent icon; while a timer
     * or endless mode runs it shows ic_delete_widget, matching the cancel branch of
     * ACTION_CHANGE_AUDIOMODE.
     */
    private void updateAudioModeButton(Context context, RemoteViews remoteViews, boolean vibrationEnable){

        int resource = R.drawable.ic_silent_small;

        if(!isTimerActive(context) && !isInfinite){
            AppPreferences.setWidgetRoundAudioMode(context, vibrationEnable);

            if(vibrationEnable){
                resource = R.drawable.ic_vibration_small;
                AppPreferences.setOptionA45(context, true);
            }
            else{
                resource = R.drawable.ic_silent_small;
                AppPreferences.setOptionA45(context,false);
            }
        }
        else{
            resource = R.drawable.ic_delete_widget;
        }

        remoteViews.setImageViewResource(R.id.widget_round_audio_mode_button, resource);
        // Textupdate on widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance (context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetRoundProvider.class));
        appWidgetManager.updateAppWidget (appWidgetIds, remoteViews);
    }

    private static String formatTime(Date date, boolean is24HourMode) {
        // Neither pattern has an AM/PM marker: an end at 15:05 shows as 15:05 or as 3:05.
        SimpleDateFormat sdf = new SimpleDateFormat(is24HourMode ? "H:mm" : "h:mm", Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Every PendingIntent uses request code 100; they stay distinct because their actions differ,
     * while the five views bound to ACTION_WIDGET_SETTING share one PendingIntent.
     */
    private static void bindClickIntents(Context context, RemoteViews remoteViews) {
        remoteViews.setOnClickPendingIntent(R.id.widget_round_main_layout,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_WIDGET_SETTING), PendingIntent.FLAG_IMMUTABLE));

        remoteViews.setOnClickPendingIntent(R.id.widget_round_audio_mode_button,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_CHANGE_AUDIOMODE), PendingIntent.FLAG_IMMUTABLE));

        remoteViews.setOnClickPendingIntent(R.id.widget_round_time,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_WIDGET_SETTING), PendingIntent.FLAG_IMMUTABLE));

        //Cliccando sull'ora si attiva l'impostazioni del widget
        remoteViews.setOnClickPendingIntent(R.id.widget_round_time_clock,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_WIDGET_SETTING), PendingIntent.FLAG_IMMUTABLE));

        remoteViews.setOnClickPendingIntent(R.id.widget_round_extended_date,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_WIDGET_SETTING), PendingIntent.FLAG_IMMUTABLE));

        remoteViews.setOnClickPendingIntent(R.id.widget_round_add_5,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_ADD_5_MINUTES), PendingIntent.FLAG_IMMUTABLE));

        remoteViews.setOnClickPendingIntent(R.id.widget_round_add_15,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_ADD_15_MINUTES), PendingIntent.FLAG_IMMUTABLE));

        remoteViews.setOnClickPendingIntent(R.id.widget_round_add_60,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_ADD_60_MINUTES), PendingIntent.FLAG_IMMUTABLE));

        remoteViews.setOnClickPendingIntent(R.id.widget_round_set_infinite,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_SET_INFINITE), PendingIntent.FLAG_IMMUTABLE));
    }
}
