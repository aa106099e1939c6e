/*
 * Keeps the trial state in a PrefsStore: a device identifier, the last status code and the time of
 * the last server check in milliseconds, the trial expiry in epoch seconds, and a counter of
 * failed server calls. TrialLibrary reads these values to decide whether to ask the server again
 * and writes them back after each reply or failure. TrialCallBack reads only the stored status.
 * Each getter returns a sentinel when its key is absent: -1 for status, expiry and check time,
 * null for the device id, and 0 for the error counter.
 */
package com.garvidex.garvidex.trial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.garvidex.garvidex.utility.AppLogger;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import lib.prefs.store.core.PrefsStore;

public class TrialCachedStatusHandler {
    private final PrefsStore prefs;
    /**
     * Created once in the constructor and used only by saveServerStatus; the other writers open a
     * fresh editor for each call.
     */
    private final SharedPreferences.Editor editor;
    private final Context context;

    TrialCachedStatusHandler(Context context) {
        prefs = new PrefsStore(context);
        editor = prefs.edit();
        this.context = context;
    }

    @SuppressLint("HardwareIds")
    static String getUniqueDeviceId(Context context) {
        PrefsStore prefs = new PrefsStore(context);
        String uniqueId;
        uniqueId = getStoredDeviceId(prefs);
        if (uniqueId != null)
            return uniqueId;
        UUID new_uuid;
        try {
            new_uuid =
                    UUID.nameUUIDFromBytes((""+Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            AppLogger.logInfo(context, "TrialCachedStatusHandler", "Error retrieve UNIQUE_DEVICE_ID: " + e.getLocalizedMessage());
            // Nothing is stored on failure, so the next call tries again; callers may receive
            // null.
            return null;
        }
        uniqueId = new_uuid.toString();
        storeDeviceId(prefs, uniqueId);
        return uniqueId;
    }

    private long getTrialExpiry() {
        // The value is in epoch seconds, as getRemainingSeconds multiplies it by 1000 to build a
        // Date.
        return prefs.getLong("KRM03", -1L);
    }

    private static String getStoredDeviceId(PrefsStore prefs) {
        return prefs.getString("PW30", null);
    }
    static int getStoredStatus(Context context) {
        PrefsStore prefs = new PrefsStore(context);
        // The -1 default lets TrialCallBack tell "never saved" apart from any real status code.
        return prefs.getInt("LLP02", -1);
    }

    private static void storeDeviceId(PrefsStore prefs, String id) {
        PrefsStore.Editor editor = prefs.edit();
        editor.putString("PW30", id);
        editor.apply();
    }

    int getStatus() {
        return prefs.getInt("LLP02", -1);
    }

    long getRemainingSeconds() {
        long expiry = getTrialExpiry();
        // The expiry is only logged here; the result below does not depend on this block.
        if (expiry > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            String dateString = sdf.format(new Date(expiry * 1000));
            AppLogger.logInfo(context, "TrialCachedStatusHandler", "Cached trial period expiry to: " + dateString);
        }
        long remaining_time;
        // The expiry and the current time are both in seconds. For example, expiry 1,000,100 and a
        // clock of 1,000,000,000 ms (1,000,000 s) gives 100. The result goes negative once the
        // expiry has passed. When no expiry is stored, -1 is passed through unchanged, which
        // callers also read as below zero.
        if( expiry != -1 )
            remaining_time = expiry - (System.currentTimeMillis() / 1000L);
        else
            remaining_time = expiry;
        return remaining_time;
    }

    int getConnErrorCount() {
        return prefs.getInt("KKL01", 0);
    }

    // returns -1 if no valid server check time is stored, else the milliseconds elapsed since the last server check
    long getElapsedSinceServerCheck() {
        long nextSvrCheck = prefs.getLong("WSX09",-1);
        long curr_time = System.currentTimeMillis();
        // The next check falls one day (86,400,000 ms) after the last one; this branch only
        // chooses which message to log.
        if (nextSvrCheck > 0 && (((24*1000*3600) + nextSvrCheck) > curr_time)) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            String dateString = sdf.format(new Date((24*1000*3600) + nextSvrCheck));
            AppLogger.logInfo(context, "TrialCachedStatusHandler", "Next server check to: " + dateString);
        } else AppLogger.logInfo(context, "TrialCachedStatusHandler", "Trial cached status expired. We need to get the status from the server");
        // A stored time later than now, for example after the clock was moved back, is reported
        // like "no record". TrialLibrary then asks the server. Example: last check at 10:00 and
        // now 13:00 gives 10,800,000.
        if( curr_time < nextSvrCheck ) return -1;
        return (nextSvrCheck != -1) ? (curr_time - nextSvrCheck) : -1;
    }

    void incrConnErrorCount() {
        int conn_error_count;
        conn_error_count = prefs.getInt("KKL01", 0);
        // The log shows the count before the increment; the stored value is one higher.
        AppLogger.logInfo(context, "TrialCachedStatusHandler", "incrConnErrorCount() -> Connection counter error -> " + conn_error_count);
        PrefsStore.Editor pref_editor = prefs.edit();
        pref_editor.putInt("KKL01", ++conn_error_count);
        pref_editor.apply();
    }

    void setTrialExpiry(long timestamp) {
        PrefsStore.Editor pref_editor = prefs.edit();
        pref_editor.putLong("KRM03", timestamp);
        pref_editor.apply();
    }

    void resetConnErrorCount() {
        PrefsStore.Editor pref_editor = prefs.edit();
        pref_editor.putInt("KKL01", 0);
        pref_editor.apply();
    }

    void saveServerStatus(int status) {
        // Both values go through the same editor and are committed by the single apply, so the
        // status and its check time are saved together. Each save also restarts the 24-hour wait
        // before the next server request.
        editor.putLong("WSX09", System.currentTimeMillis());
        editor.putInt("LLP02", status).apply();
    }

}
