/*
 * Turns trial status codes into messages, stored flags and app changes. checkTrialStatus does
 * nothing at all when the cached status is 4; otherwise TrialLibrary calls onStatusReceived with
 * either a cached or a server code. Codes 1, 5 and 2 call setTrialState with true and schedule
 * CheckTrialWorker. Codes 3, 6, 11, 12, 13 and 14, and code 4 when a status was already stored,
 * show an expiry message, run restoreFreeVersion and call setTrialState with false. Any other
 * code, including -1, changes nothing.
 */
package com.garvidex.garvidex.trial;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.job.CheckTrialWorker;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;

import lib.prefs.store.core.PrefsStore;

public class TrialCallBack implements TrialLibrary.StatusCallback {
    private final Context context;
    private final NotificationHelper.Action listener;

    private TrialCallBack(Context context, NotificationHelper.Action listener) {
        this.context = context;
        this.listener = listener;
    }

    public static void checkTrialStatus(Context context, NotificationHelper.Action listener) {
        // A new TrialLibrary is built for each call, so its callback field never carries over
        // between checks.
        TrialLibrary trialLibrary = new TrialLibrary(context);
        if (trialLibrary.isNotBlocked()) {
            trialLibrary.checkTrialStatus(new TrialCallBack(context, listener));
        }
    }

    public static boolean isTrialFlagSet(Context context) {
        PrefsStore prefs = new PrefsStore(context);
        return prefs.getBoolean("MMT01", false);
    }

    public static boolean isTrialEndedFlagSet(Context context) {
        PrefsStore prefs = new PrefsStore(context);
        return prefs.getBoolean("KLO97", false);
    }

    @Override
    public void onStatusReceived(int status) {
        switch (status) {
            case 1:
                try {
                    // The dialog is wrapped in a try block so that a failure to show it still lets
                    // the flag update and the worker scheduling run.
                    NotificationHelper.showInfoDialog(context, context.getString(R.string.string_trial_start_title),
                            context.getString(R.string.string_trial_start_ok),
                            AppUtils.getDrawableCompat(R.drawable.ic_attenzione, context),
                            listener, false, false, true, true,
                            false, context.getString(R.string.string_market_premium_adresse), "A762");
                } catch (Exception e) { /* ignored exception */ }

                setTrialState(context, true);
                scheduleTrialCheck();

                break;
            case 5:
                try {
                    NotificationHelper.showPremiumInfoDialog(context, context.getString(R.string.string_trial_start_title),
                            context.getString(R.string.string_trial_expires_message),
                            AppUtils.getDrawableCompat(R.drawable.ic_attenzione, context));
                } catch (Exception e) { /* ignored exception */ }
                setTrialState(context, true);
                scheduleTrialCheck();

                break;
            // TrialLibrary sends the server status before it saves it, so on the first server
            // reply of 4 the stored status is still -1 and this takes the short path.
            case 4:
                // no stored status: only reset the flags
                if (TrialCachedStatusHandler.getStoredStatus(context) == -1) {
                    // This gives the same flag update as the expiry cases, but with no message, no
                    // worker cancel and no data cleanup.
                    setTrialState(context, false);
                    return;
                }
                // fall through
            case 11:
            case 3:
            case 13:
                try {
                    // A dialog is used only while ActivityMain has a live instance; otherwise a
                    // toast is shown, since there may be no activity to host a dialog.
                    if (ActivityMain.getInstance() != null) {
                        NotificationHelper.showPremiumInfoDialog(context, context.getString(R.string.string_trial_start_title),
                                context.getString(R.string.string_trial_expired_message),
                                AppUtils.getDrawableCompat(R.drawable.ic_attenzione, context));
                    } else
                        Toast.makeText(context, context.getString(R.string.string_trial_expired_message), Toast.LENGTH_LONG).show();
                } catch (Exception e) { /* ignored exception */ }
                restoreFreeVersion();
                setTrialState(context, false);

                break;
            // Code 2 updates the flags and the schedule quietly. TrialLibrary sends it in place of
            // a cached 1, so the start dialog for code 1 appears only on that first report.
            case 2:
                setTrialState(context, true);
                scheduleTrialCheck();
                break;
            case 6:
                try {
                    if (ActivityMain.getInstance() != null) {
                        // Code 6 comes from TrialLibrary after repeated connection failures, so
                        // its message adds the connection error text to the expiry text.
                        NotificationHelper.showPremiumInfoDialog(context, context.getString(R.string.string_msg_err_505),
                                context.getString(R.string.string_trial_expired_message) + " " +
                                        context.getString(R.string.string_msg_errore_conn),
                                AppUtils.getDrawableCompat(R.drawable.ic_attenzione, context));
                    } else
                        Toast.makeText(context, context.getString(R.string.string_trial_expired_message) + " " +
                                context.getString(R.string.string_msg_errore_conn), Toast.LENGTH_LONG).show();
                } catch (Exception e) { /* ignored exception */ }
                restoreFreeVersion();
                setTrialState(context, false);
                break;
            case 12:
            case 14:
                try {
                    if (ActivityMain.getInstance() != null) {
                        NotificationHelper.showPremiumInfoDialog(context, context.getString(R.string.string_trial_start_title),
                                context.getString(R.string.string_trial_expired_message),
                                AppUtils.getDrawableCompat(R.drawable.ic_attenzione, context));
                    }
                    else
                        Toast.makeText(context, context.getString(R.string.string_trial_expired_message), Toast.LENGTH_LONG).show();
                } catch (Exception e) { /* ignored exception */ }
                restoreFreeVersion();
                setTrialState(context, false);
                break;
        }
    }

    /*
     * Disabilita in uscita Premium
     */
    private void restoreFreeVersion() {
        AppLogger.logInfo(context, "TrialCallBack", "Trial - ripristina stato versione free");
        // Each preference is written through its own editor and apply; all eight keys end up
        // false.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putBoolean("A19", false).apply();
        sharedPrefs.edit().putBoolean("A21", false).apply();
        sharedPrefs.edit().putBoolean("A03", false).apply();
        sharedPrefs.edit().putBoolean("A06", false).apply();
        sharedPrefs.edit().putBoolean("B01", false).apply();
        sharedPrefs.edit().putBoolean("Z01", false).apply();
        sharedPrefs.edit().putBoolean("X50", false).apply();
        sharedPrefs.edit().putBoolean("A147", false).apply();

        // Cancelling the periodic check here stops the worker from reporting the trial again after
        // it has ended.
        CheckTrialWorker.cancel(context);

        ContentResolver contentResolver = context.getContentResolver();
        // Profile.rescheduleAll runs after these four tables are cleared and before the events
        // table is cleared. Default rules are inserted only after all deletions, so they are not
        // wiped. Keep this order when adding steps.
        contentResolver.delete(ProviderUris.WIDGET_WHITELIST_URI, null, null);
        contentResolver.delete(ProviderUris.EXCEPTIONS_URI, null, null);
        contentResolver.delete(ProviderUris.CALENDAR_EXCEPTIONS_URI, null, null);
        contentResolver.delete(ProviderUris.PLACES_URI, null, null);

        Profile.rescheduleAll(context);

        contentResolver.delete(ProviderUris.EVENTS_URI, null, null);

        AppUtils.insertDefaultRules(context);
    }

    private void scheduleTrialCheck() {
        CheckTrialWorker.schedule(context);
    }

    private static void setTrialFlag(Context context, boolean value) {
        PrefsStore prefs = new PrefsStore(context);
        PrefsStore.Editor pref_editor = prefs.edit();
        pref_editor.putBoolean("MMT01", value);
        pref_editor.apply();
    }

    private static void setTrialEndedFlag(Context context, boolean value) {
        PrefsStore prefs = new PrefsStore(context);
        PrefsStore.Editor pref_editor = prefs.edit();
        pref_editor.putBoolean("KLO97", value);
        pref_editor.apply();
    }

    /**
     * true stores true under the key read by isTrialEndedFlagSet and false under the key read by
     * isTrialFlagSet; false does the reverse. After any call, the two flags are opposite.
     */
    public static void setTrialState(Context context, boolean ended) {
        setTrialEndedFlag(context, ended);
        setTrialFlag(context, !ended);
    }

}
