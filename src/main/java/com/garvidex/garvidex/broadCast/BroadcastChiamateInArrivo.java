package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.utility.CallHistoryWriter;
import com.garvidex.garvidex.utility.WakeLockFactory;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.ServiceUtils;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.calendar.Profile;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives phone state and SMS broadcasts and decides whether the caller or sender may break
 * through silence. One instance per broadcast, so shared call state is kept in static fields and
 * AppPreferences.
 */
public class BroadcastChiamateInArrivo extends BroadcastReceiver {

	private static final String TAG = "BroadcastChiamateInArrivo";

	private enum IncomingEventType {
		CHIAMATA_IN_ARRIVO, SMS_IN_ARRIVO
	}

	/**
	 * Last EXTRA_STATE value processed. Used by onReceive to drop repeated broadcasts of the same
	 * state when duplicate checking is needed.
	 */
	private static String lastCallState = null;
	/**
	 * Set to true on IDLE and OFF-HOOK. Cleared by a one-second timer after IDLE only when
	 * DateUtils.isCallResetDelayNeeded() holds.
	 */
	public static boolean callHandled = false;
	private Context context;

	public static IntentFilter createIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// Highest system priority, so this receiver runs before lower-priority receivers of the
		// same broadcasts.
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

		return intentFilter;
	}

	private void handleIntent(Intent intent) {

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			// Can be null when the broadcast carries no number. The null check below and
			// isCallAllowed must cope with that.
			String incomingNumber = (String) intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getExtras().getString(TelephonyManager.EXTRA_STATE))) {
				// Phone is ringing

				AppLogger.logInfo(context, TAG, "Device call state: RINGING");

				// Saved while ringing because the IDLE broadcast is handled by a separate receiver
				// instance and reads the number back from settings.
				AppPreferences.setOptionA44(incomingNumber, context);

				if (incomingNumber != null) {
					try {
						// Logs all but the last five digits. A number shorter than five characters
						// throws, which is swallowed so logging never stops call handling.
						String substring = incomingNumber.substring(0, incomingNumber.length() - 5);
						AppLogger.logInfo(context, TAG, "Incoming number: " + substring + "*****");
					} catch (Exception e) {
						// nop
					}

				}

				boolean callAllowed;
				final boolean exceptionActive = AppPreferences.isOptionA28(context);

				// While an exception is active the number checks are skipped entirely and the call
				// is let through.
				if (!exceptionActive) {
					callAllowed = isCallAllowed(context, incomingNumber);
				} else {
					callAllowed = exceptionActive;

				}

				if (callAllowed) {

					// The caller's incoming number has been found in
					// white
					// list.
					// So process the event

					handleEvent(IncomingEventType.CHIAMATA_IN_ARRIVO, incomingNumber);

				} else {

					// An active profile takes over from the general silencing setting. The
					// profile's own flag decides, even when that flag is off.
					if (Profile.hasExecutedProfile(context.getContentResolver())) {
						Profile currentProfile = Profile.getRunningProfile(context.getContentResolver());
						if (currentProfile != null) {
							if (currentProfile.isBlockCalls()) {
								ServiceUtils.endCall(context);
							}
						}

					} else if (AppPreferences.isOptionA4147(context)) {
						ServiceUtils.endCall(context);
					}

				}

			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getExtras().getString(TelephonyManager.EXTRA_STATE))) {
				// Phone is idle

				AppLogger.logInfo(context, TAG, "Device call state: IDLE");

				AppLogger.logInfo(context, TAG, "State Off-Hook executed: " + AppPreferences.isOptionA410(context));

				// Set before the log and history writes so other code sees the call as handled
				// during cleanup.
				callHandled = true; // riporta il flag della chiamata a true

				String callerNumber = AppPreferences.getOptionA44(context);
				// The setting's default "-1" is left when the call rang with no number.
				if ("-1".equals(callerNumber))
					callerNumber = null;

				if (AppPreferences.isOptionA28(context)) {
					AppLogger.logInfo(context, TAG, "Exception executed!!!!");
				} else {
					// No OFF-HOOK since ringing means the call was never answered. Only then are
					// the notice, log entry and history written.
					if (!AppPreferences.isOptionA410(context)) {
						// Call was not answered

						if (AppPreferences.isOptionA486(context)) {
							NotificationHelper.showMissedCallsNotification(context);
						}

						// Writing the call log
						if (callerNumber != null)
							logCall(context, callerNumber);

						CallHistoryWriter writer = new CallHistoryWriter(context, callerNumber);
						writer.write();

					}
				}

				ServiceUtils.stopRingtone(context);

				// After a call that rang through, the running mode (the running profile's vibrate or
				// silence) is set again.
				if (AppPreferences.isOptionA28(context)) {
					Profile runningProfile = Profile.getRunningProfile(context.getContentResolver());
					try {
						if (runningProfile != null && runningProfile.isVibrate()) {
							ServiceUtils.setRingerMode(context, true, false);
						} else {
							ServiceUtils.setRingerMode(context, false, false);
						}
					} catch (Android7NotAllowedDNDException e) {
						AppLogger.logError(context, TAG, "Restore running mode", e, true);
					}
				}

				// Per-call flags are reset so the next call or SMS starts from a clean state. The
				// volume monitor is re-enabled after handleEvent turned it off.
				AppPreferences.setOptionA410(false, context);
				AppPreferences.setSmsPending(false, context);
				AppPreferences.setOptionA28(false, context);
				AppPreferences.setVolumeMonitorEnabled(true, context);

				/**
				 * Imposto un timer di 1000 ms prima di riportare il parametro
				 * callHandled a false.
				 */
				if (AppUtils.isPieOrLater())
					new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						callHandled = false;
					}

				}, 1000);

			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getExtras().getString(TelephonyManager.EXTRA_STATE))) {

				callHandled = true; // riporta il flag della chiamata a true

				AppLogger.logInfo(context, TAG, "Device call state: OFF-HOOK");

				AppPreferences.setOptionA410(true, context);

				// Call received or dialled
				ServiceUtils.stopRingtone(context);

			}
		} else if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			AppLogger.logInfo(context, TAG, "SMS RECEIVED!!!");
			// An SMS is checked only when the active mode (profile, calendar, or manual/quick) has
			// its SMS option on.
			if ((Profile.hasExecutedProfile(context.getContentResolver()) && Profile.getRunningProfile(context.getContentResolver()).isSendSms())
					|| (FollowedCalendarEvent.hasExecutedEvent(context.getContentResolver()) && AppPreferences.isOptionA11(context))
					|| ((AppPreferences.getOptionC01(context) || AppPreferences.getOptionCe01(context)) && AppPreferences.isManualSmsEnabled(context))) {

				handleSms(intent);
			}
		}
	}

	private void handleEvent(IncomingEventType eventType, String callingNumber) {
		switch (eventType) {
			case CHIAMATA_IN_ARRIVO:
				ServiceUtils.playCustomRingtone(context, callingNumber);
				break;
			case SMS_IN_ARRIVO:
				ServiceUtils.playDefaultNotificationSound(context);
				break;
		}

		// Turns the volume monitor off so the volume change made by allowCall/allowSms is not
		// treated as a user change. IDLE and handleSms turn it back on.
		AppPreferences.setVolumeMonitorEnabled(false, context);

	}

	/**
	 * Esegue un check del numero chiamante (contatti, chiamate ripetute, whitelist)
	 */
	public static boolean isCallAllowed(Context context, String incomingNumber) {

		// Unknown numbers, whitelist and repeated calls, in that order; the result is stored too.
		return AppUtils.isExceptionNumber(context, incomingNumber);
	}

	public static void logCall(Context context, String callerNumber) {
		ContentValues callLog = new ContentValues();
		callLog.put("numero", callerNumber);
		callLog.put("millisChiamata", System.currentTimeMillis());
		context.getContentResolver().insert(ProviderUris.MISSED_CALLS_URI, callLog);
		// delete entries older than one month
		String selection = "millisChiamata < " + (System.currentTimeMillis() - 2592000000L); // compongo
		// la
		// query
		context.getContentResolver().delete(ProviderUris.MISSED_CALLS_URI, selection, null);
	}

	private void handleSms(Intent intent) {
		Bundle bundle = intent.getExtras();
		Object[] pdus;
		boolean senderAllowed = false;
		SmsMessage smsMessage = null;

		AppLogger.logInfo(context, TAG, "controllaSmsInArrivo() -> Start routine check incoming SMS");

		// A multipart SMS arrives as several PDUs. Each one is checked, and handleEvent can run
		// once per matching part.
		pdus = (Object[]) bundle.get("pdus");

		if (pdus != null) {
			int numberOfPdus = pdus.length;
			for (int i = 0; i < numberOfPdus; i++) {
				// We'll get the SMS message
				smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
				// Check the sender against the whitelist
				senderAllowed = matchesAllowedNumber(context, smsMessage.getOriginatingAddress());
				if (senderAllowed) {
					// Found the caller on the basis of phone number so
					// call
					// handleEvent()
					handleEvent(IncomingEventType.SMS_IN_ARRIVO, smsMessage.getOriginatingAddress());
				}
			}

		} else {

			AppLogger.logError(context, TAG, "controllaSmsInArrivo()  -> Error PDUS == null!!!!", null, true);
		}

		// Records the result of the last PDU only.
		AppPreferences.setOptionA28(senderAllowed, context);
		AppPreferences.setSmsPending(false, context);
		AppPreferences.setVolumeMonitorEnabled(true, context);

		// If the device is not silenced, nothing was overridden, so the allowed flag is cleared
		// again.
		if (senderAllowed && ServiceUtils.isRingerNormal(context)) {
			AppPreferences.setOptionA28(false, context);
		}

	}

	/**
	 * Checks if whitelist contains the passed number
	 */
	private static boolean matchesAllowedNumber(Context context, String incomingNumber) {
		boolean matchesAllowedNumber = false;
		if (MainApplication.whiteList == null) {
			return false;
		}

		// The entry "allCalls", in any case, matches every number. Other entries match through
		// PhoneNumberUtils.compare, which tolerates format differences.
		for (String whitelistedNumber : MainApplication.whiteList) {
			if (whitelistedNumber.equalsIgnoreCase("allCalls")
					|| PhoneNumberUtils.compare(context, whitelistedNumber, incomingNumber)) {
				matchesAllowedNumber = true;
				break;
			}
		}
		return matchesAllowedNumber;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		//acquire a partial wake lock to complete the broadcast
		PowerManager.WakeLock wl = WakeLockFactory.createWakeLock(context);
		// The timeout guarantees release after 60 s even if handling throws before the release
		// call below.
		wl.acquire(60000); // max time is 1 minute
		this.context = context;

		// SMS broadcasts bypass deduplication. Phone-state broadcasts are processed only when the
		// state differs from the last one. A null state is ignored once a previous state exists.
		if (!AppUtils.isPieOrLater() || Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			handleIntent(intent);
		} else {
			final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (lastCallState == null || (state != null && !state.equals(lastCallState))) {
				lastCallState = state;
				handleIntent(intent);
			}
		}

		//release the wake lock once the Intent has been fully handled
		wl.release();
	}

}
