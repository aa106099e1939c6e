/*
 * Turns a tap on a home-screen widget into a timed quiet period. The action is UPDATE_TIMER, and
 * the minutes come from the icon stored for that widget. scheduleTimer reapplies the saved silent,
 * vibrate and audio-pause settings, then calls showNotification to post notification 10101 with
 * the running total and end time. It then sets an exact wake-up alarm carrying RIABILITA_AUDIO.
 * WidgetBroadcast handles that action when the alarm fires or the notification's cancel action is
 * pressed, undoing the audio changes. AppSettings holds the timer state shared by both receivers.
 */
package com.garvidex.garvidex.Widget;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.support.v7.a.bl;
import android.widget.Toast;

import com.garvidex.garvidex.ClassiDiUtilita.AudioUtils;
import com.garvidex.garvidex.ClassiDiUtilita.ColorUtils;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.settings.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WidgetIntentReceiver extends BroadcastReceiver {
	// PendingIntent Per far partire il completamento dell'evento
	public static PendingIntent alarmIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.garvidex.garvidex.premium.action.UPDATE_TIMER")) {
			// ColorUtils is initialized before scheduling because showNotification reads colours
			// through it.
			ColorUtils.initialize(context);
			handleUpdateTimer(intent, context);

		}
	}

	private void handleUpdateTimer(Intent intent, Context context) {
		int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		// The stored value is an icon resource id under a key such as "widget/7" for widget 7. The
		// default 0 matches no case, so an unknown widget schedules nothing.
		SharedPreferences someData = context.getSharedPreferences("widgetGarvidex", 0);
		switch (someData.getInt("widget" + "/" + String.valueOf(widgetId), 0)) {
		case R.mipmap.ic_5:
			scheduleTimer(context, 5);
			break;
		case R.mipmap.ic_15:
			scheduleTimer(context, 15);
			break;
		case R.mipmap.ic_30:
			scheduleTimer(context, 30);
			break;
		case R.mipmap.ic_60:
			scheduleTimer(context, 60);
			break;

		}
	}

	private void showNotification(Context context, int min) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		bl notificationBuilder = new bl(context);
		// Calcolo minuti totali
		int tempMinuti;
		// If a timer is already active, the new minutes are added to the accumulated ones: 15
		// accumulated plus 5 gives 20 shown in the text.
		if (AppSettings.isTimerActive())
			tempMinuti = min + AppSettings.getAccumulatedMinutes();
		else
			tempMinuti = min;
		AppSettings.setMinutes(tempMinuti);

		Calendar adesso = Calendar.getInstance();
		// An active timer is extended from its stored end rather than from now. Seconds and
		// milliseconds are then zeroed so the time matches the HH:mm shown: 10:42:37 plus 15
		// becomes 10:57:00.
		if (AppSettings.isTimerActive())
			adesso.setTimeInMillis(AppSettings.getTimerEndMillis());
		adesso.add(Calendar.MINUTE, min);
		adesso.set(Calendar.MILLISECOND, 0);
		adesso.set(Calendar.SECOND, 0);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String orf = sdf.format(adesso.getTime());
		AppSettings.setEndTime(adesso.getTimeInMillis());
		notificationBuilder.a(context.getString(R.string.string_notifica_title_widget));
		notificationBuilder.b(String
				.format(context.getString(com.garvidex.garvidex.premium.R.string.string_widget_content_text), tempMinuti)
				+ " " + orf);
		notificationBuilder.c(context.getString(com.garvidex.garvidex.premium.R.string.string_notifica_status_Ticket));
		notificationBuilder.a(System.currentTimeMillis());
		notificationBuilder.a(com.garvidex.garvidex.premium.R.mipmap.ic_notifica);
		notificationBuilder.a(true);
		notificationBuilder.b(false);
		notificationBuilder.d(ColorUtils.getColor(R.color.black, context));
		notificationBuilder.b(2);
		if (Build.VERSION.SDK_INT >= 16)
			notificationBuilder.c(1);
		notificationBuilder.d(ColorUtils.getColor(R.color.colore_sfondo_trasparente, context));

		if (AppSettings.hasCustomRingtone())
			notificationBuilder.a(AppSettings.getRingtoneUri(), 500, 1000);

		Intent removeIntent = new Intent();
		removeIntent.setAction("com.garvidex.garvidex.premium.action.RIABILITA_AUDIO");
		// This action reaches WidgetBroadcast, which restores audio and cancels notification
		// 10101.
		PendingIntent ripristinaPendingIntent = PendingIntent.getBroadcast(context, 0, removeIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder.a(com.garvidex.garvidex.premium.R.drawable.ic_cancella, context.getString(R.string.string_disabilita_notifica), ripristinaPendingIntent);

		Intent openApp = new Intent();
		// Only before SDK 16 does tapping the notification body also end the timer; otherwise the
		// intent has no action.
		if (Build.VERSION.SDK_INT < 16)
			openApp.setAction("com.garvidex.garvidex.premium.action.RIABILITA_AUDIO");
		// creo questo evento che è associato solo al tocco sull'icona della
		// notifica

		notificationBuilder.a(PendingIntent.getBroadcast(context, 1, openApp, PendingIntent.FLAG_CANCEL_CURRENT));
		// The id 10101 must stay equal to the one WidgetBroadcast cancels.
		notificationManager.notify(10101, notificationBuilder.a());

		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);

	}

	private void scheduleTimer(Context context, int min) {
		// Settings are loaded first, since every later read, including those in showNotification,
		// depends on them.
		AppSettings.loadSettings(context);
		AudioUtils.setSilent(AppSettings.isSilentSaved(), context);
		AudioUtils.setVibrate(AppSettings.isVibrationSaved(), context);
		// ricreo audio pause se era attiva
		if (AppSettings.isAudioPaused())
			AudioUtils.muteAudio(context);
		if (!AppSettings.isTimerActive())
			Toast
					.makeText(context, String.format(context.getString(R.string.string_notifica_msg_widget), min),
							Toast.LENGTH_LONG)
					.show();
		else
			Toast
					.makeText(context, String.format(context.getString(R.string.string_notifica_msg_aggiunti), min),
							Toast.LENGTH_LONG)
					.show();

		// This runs before setTimerActive(true), so showNotification still sees whether a timer
		// was already running and can accumulate minutes.
		showNotification(context, min);

		// creo l'evento per far ripartire la moderazione
		Intent intentAlarm = new Intent();
		intentAlarm.setAction("com.garvidex.garvidex.premium.action.RIABILITA_AUDIO");
		// Request code 100 and the action must match the PendingIntent WidgetBroadcast rebuilds to
		// cancel this alarm.
		alarmIntent = PendingIntent.getBroadcast(context, 100, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A fresh timer drops any leftover alarm. An active one is replaced in place through
		// FLAG_UPDATE_CURRENT.
		if (!AppSettings.isTimerActive())
			alarmManager.cancel(alarmIntent);

		// From KitKat on, set may be delivered late, so setExact keeps the end time precise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, AppSettings.getTimerEndMillis(), alarmIntent);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, AppSettings.getTimerEndMillis(), alarmIntent);
		AppSettings.setTimerActive(true);

	}

}
