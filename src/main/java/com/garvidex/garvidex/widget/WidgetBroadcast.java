package com.garvidex.garvidex.Widget;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.garvidex.garvidex.ClassiDiUtilita.AudioUtils;
import com.garvidex.garvidex.settings.AppSettings;

/**
 * Broadcast receiver per la rimozione della modalità moderazione
 */
public class WidgetBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppSettings.loadSettings(context);
		// Only the restore action is handled. Both the notification's cancel button and the alarm
		// armed in WidgetIntentReceiver send this action.
		if (intent.getAction().equals("com.garvidex.garvidex.premium.action.RIABILITA_AUDIO")) {
			
			// Reset della suoneria
			AudioUtils.restoreRingerMode(context);
			// Reset della musica audio
			if (AppSettings.isAudioPaused()) {
				
				AudioUtils.resumeAudio(context);
			}
			// Reset Vibrazione
			if (AppSettings.isVibrationSaved()) {
				AudioUtils.setVibrate(false, context);
			}

			// elimino la notifica
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// 10101 must match the id WidgetIntentReceiver posts the notification under, or the
			// notification stays.
			notificationManager.cancel(10101);

			// elimino l'allarme
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Cancels the alarm WidgetIntentReceiver.scheduleTimer sets, through an equal
			// PendingIntent: its static field is null in a restarted process.
			alarmManager.cancel(PendingIntent.getBroadcast(context, 100,
					new Intent("com.garvidex.garvidex.premium.action.RIABILITA_AUDIO"), PendingIntent.FLAG_UPDATE_CURRENT));

			//imposto timer a false
			AppSettings.setTimerActive(false);
			// Resetting to zero means the next tap starts a fresh count instead of adding to the
			// old one.
			AppSettings.setMinutes(0);

			// Vibrazione della durata di 500ms
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(500);
		}

	}
}
