package com.garvidex.garvidex.broadCast;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.widget.Toast;

import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.widget.WidgetProvider;

import java.util.Calendar;

/**
 * Handles a widget tap. The icon stored for the tapped widget picks the silence: infinite, 5, 15
 * or 30 minutes, or stop.
 */
public class BroadcastWidgetsHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// All widgets are refreshed on every broadcast, including when the tap is later rejected.
		sendWidgetUpdate(context);

		handleWidgetTap(intent, context);
	}

	public static void sendWidgetUpdate(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// This is empty when no widget is placed. The update broadcast is still sent.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

		// Build the update intent for all widgets
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

		// Update the widgets via broadcast
		context.sendBroadcast(intent);
	}

	private void handleWidgetTap(Intent intent, Context context) {
		// Without the extra, the id is -1, which looks up "widget/-1". That key is normally unset,
		// so the default branch shows the error toast.
		final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		SharedPreferences settings = context.getSharedPreferences("widgetGarvidex", 0);
		// The stored value is the icon resource id the widget shows, and it picks the duration. A
		// value of 0 matches no case.
		int iconId = settings.getInt("widget/" + String.valueOf(appWidgetId), 0);
		//Se la preferenza memorizzata e' 0 allora significa non ancora assegnata
		switch (iconId) {
			case R.mipmap.ic_infinite:
				//infinito
				startTimedSilence(context, 0);
				break;
			case R.mipmap.ic_5:
				//5min
				startTimedSilence(context, 5);
				break;
			case R.mipmap.ic_15:
				//15min
				startTimedSilence(context, 15);
				break;
			case R.mipmap.ic_30:
				//30min
				startTimedSilence(context, 30);
				break;
			// Stopping is only broadcast when C01 is set, the flag that computeEndMillis reads as
			// "a widget timer is running".
			case R.mipmap.ic_stop_service:
				//stop: only a running quick start is stopped
				if (AppPreferences.getOptionC01(context))
					context.sendBroadcast(new Intent(context, BroadcastAlarmsHandler.class).addCategory("CATEGORY_STOP_AVVIO_RAPIDO"));
				break;
			default:
				Toast.makeText(context, R.string.string_errore_widget, Toast.LENGTH_LONG).show();
				break;
		}
	}

	/**
	 * Starts or extends the widget silence. minutiDaAggiungere is 0 for infinite, otherwise the
	 * minutes to add.
	 */
	private void startTimedSilence(Context context, int minutiDaAggiungere) {
		// Widget silence only starts when the service, an event and external mode are all
		// inactive. Otherwise only the toast is shown.
		if (!AppPreferences.isOptionZu99(context) && !AppPreferences.isOptionZu19(context)
				&& !AppPreferences.getOptionCe01(context)) {
			// C01 unset means no widget timer runs, so this is a first start. When it is set, the
			// minutes extend the running timer.
			if (!AppPreferences.getOptionC01(context)) {
				if (minutiDaAggiungere == 0)
					// activate service with duration 0, so will be infinite
					Toast.makeText(context, context.getString(R.string.string_shortcut_long_infinito),
								   Toast.LENGTH_LONG).show();
				else
					Toast.makeText(context, String.format(context.getString(R.string.string_notifica_msg_widget),
														  String.valueOf(minutiDaAggiungere)), Toast.LENGTH_LONG).show();
			} else {
				// An infinite request while a timed widget silence is running returns without
				// broadcasting anything. Only finite minutes are added to the running timer.
				if (minutiDaAggiungere == 0) {
					Toast.makeText(context, context.getString(R.string.string_toast_widg_serv_gia_in_esec),
								   Toast.LENGTH_LONG).show();
					return;
				} else {
					Toast.makeText(context, String.format(context.getString(R.string.string_notifica_msg_aggiunti),
														  String.valueOf(minutiDaAggiungere)),
								   Toast.LENGTH_LONG).show();
				}
			}
			//Avvia il servizio per un tot minuti stabiliti dal widget
			Intent intentSendBroadcast;
			// A "durata" of 0 means no end time. A positive value is the whole number of minutes
			// from now to the end time, the form BroadcastAlarmsHandler's quick start reads.
			if (minutiDaAggiungere == 0) {
				//se durata 0 allora viene lanciata con durata infinita
				intentSendBroadcast = new Intent(context, BroadcastAlarmsHandler.class).addCategory(
						"CATEGORY_START_AVVIO_RAPIDO").putExtra("durata", 0);
			} else {
				// computeEndMillis runs before the broadcast, while C01 still shows whether a
				// timer was running. For example, at 10:07:30 with 15 minutes and no timer, the
				// end is 10:22:00 and "durata" is ceil(14.5) = 15.
				intentSendBroadcast = new Intent(context, BroadcastAlarmsHandler.class).addCategory(
						"CATEGORY_START_AVVIO_RAPIDO").putExtra("durata", minutesUntil(computeEndMillis(minutiDaAggiungere, context)));
			}
			// The broadcast goes out with foreground priority, so the quick start is not queued
			// behind background broadcasts.
			if (AppUtils.isLollipopOrLater()) { intentSendBroadcast.addFlags(Intent.FLAG_RECEIVER_FOREGROUND); }
			context.sendBroadcast(intentSendBroadcast);
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 200 milliseconds
			v.vibrate(200);
		} else Toast.makeText(context, context.getString(R.string.string_toast_widg_serv_gia_in_esec),
							  Toast.LENGTH_LONG).show();
	}

	// Minutes from now to the end time, a started minute counting whole.
	private int minutesUntil(long endMillis) {
		// For example, 14 minutes 30 seconds to the end gives 15.
		return (int) Math.ceil((endMillis - System.currentTimeMillis()) / 60000d);
	}

	private long computeEndMillis(int minutes, Context context) {
		// When a widget timer is already active the new minutes are added to the stored ones
		AppPreferences.setOptionAb42(AppPreferences.getOptionC01(context)
				? AppPreferences.getOptionAb42(context) + minutes : minutes, context);
		Calendar endTime = Calendar.getInstance();
		// When a timer is already running, the extension starts from its stored end time instead
		// of now. For example, an end time of 10:20 plus 15 minutes gives 10:35.
		if (AppPreferences.getOptionC01(context))
			endTime.setTimeInMillis(AppPreferences.getOptionAb43(context));
		endTime.add(Calendar.MINUTE, minutes);
		endTime.set(Calendar.MILLISECOND, 0);
		// Seconds and milliseconds are cleared after the minutes are added, so the end time is a
		// whole minute and can fall up to 59 seconds sooner than now plus the minutes.
		endTime.set(Calendar.SECOND, 0);
		// The stored end time is the base the next extension starts from.
		AppPreferences.setOptionAb43(endTime.getTimeInMillis(), context);
		return endTime.getTimeInMillis();
	}
}
