/*
 * Switches the phone into and out of a quiet profile and drives radios and ringtone playback,
 * keeping what must be restored in AppPreferences. setRingerMode snapshots the ringer mode, the
 * interruption filter and, from normal mode, the stream volumes once, then applies vibrate or
 * silent; restoreRingMode applies that snapshot or forces normal mode. Both throw
 * Android7NotAllowedDNDException on Nougat and later without notification-listener access, and
 * pause ServiceEventsHandler's ringer listener while changing audio. The radio toggles save a
 * radio's state and turn it off when called with false, and restore it when called with true.
 * Playback goes through the shared AudioPlayer instance.
 */
package com.garvidex.garvidex.utility;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.service.ServiceNotificationListener;
import com.garvidex.garvidex.utility.toggle.ServiceToggler;

import java.lang.reflect.Method;
import java.util.Objects;

import lombok.SneakyThrows;

final public class ServiceUtils {

    /**
     * Any failure from ServiceToggler is logged at info level and swallowed, so the caller cannot
     * tell whether mobile data changed; turnMobileDataOff below does the same.
     */
    private static void turnMobileDataOn(Context context){
        ServiceToggler gestMobileDataToggle = new ServiceToggler(context);
        try {
            gestMobileDataToggle.enableMobileData();
        } catch (Exception e) {
            AppLogger.logInfo(context,"GestioneServizi", e.getMessage());
        }
    }

    private static void turnMobileDataOff(Context context){
        ServiceToggler gestMobileDataToggle = new ServiceToggler(context);
        try {
            gestMobileDataToggle.disableMobileData();
        } catch (Exception e) {
            AppLogger.logInfo(context,"GestioneServizi", e.getMessage());
        }
    }

    /**
     * Hangs up through the hidden ITelephony object: reflection calls TelephonyManager's private
     * getITelephony, then endCall on the returned object. Any failure, such as the method not
     * existing on this platform or a permission denial, is printed and logged, and the call stays
     * connected.
     */
    @SuppressLint("PrivateApi")
    public static void endCall(Context context) {
        AppLogger.logInfo(context, "GestioneServizi", "endCall() => Routine start!!");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class c = telephonyManager.getClass(); //Telephony Services Class
            Method m = c.getDeclaredMethod("getITelephony"); //Get ITelephony interface
            m.setAccessible(true); //make the method callable even if its access specification is private
            Object telephonyService = m.invoke(telephonyManager); // Get Telephony Service
            c = telephonyService.getClass(); // Get its class
            m = c.getDeclaredMethod("endCall"); // Get the endCall() method
            m.invoke(telephonyService); // Invoke endCall()
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(context, "GestioneServizi","endCall()", e, true);
        }
    }

    private static int getRingerMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.getRingerMode();
    }

    /**
     * Reads the non-public getMobileDataEnabled through reflection; if the lookup or the call
     * fails, the exception is logged and the result stays false.
     */
    private static boolean isMobileDataEnabled(Context context) {
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // getDeclaredMethod only sees methods declared on this exact runtime class, not
            // inherited ones.
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            AppLogger.logInfo(context,"GestioneServizi", e.getMessage());
        }
        return mobileDataEnabled;
    }

    public static boolean isRingerNormal(Context context) {
        return getRingerMode(context) == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * The flag is set before the volume change, so restoreVolumeLevels will try to restore music
     * even if setting the volume to zero fails. The music level is saved by the first mute only,
     * in whatever ringer mode, since saveVolumeLevels runs only from normal mode.
     */
    private static void muteMusicStream(Context context) {
        AudioManager mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        boolean musicSaved = AppPreferences.isMusicVolumeSaved(context);
        AppPreferences.setMusicVolumeSaved(context, true);
        try{
            // requireNonNull turns a missing AudioManager into an exception that the catch logs,
            // leaving the volume unchanged.
            if (!musicSaved) AppPreferences.setSavedMusicVolume(Objects.requireNonNull(mAudioManager).getStreamVolume(AudioManager.STREAM_MUSIC), context);
            Objects.requireNonNull(mAudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }catch(Exception e){
            AppLogger.logInfo(context,"GestioneServizi", "muteStreamMusic() -> " + e.getMessage());
        }
    }

    /**
     * Picks the sound in this order: the URI stored under X01; then, if X01 is empty or is the
     * system ringtone setting, the ringtone set on the contact matching the number; then the
     * default ringtone. Any exception during the lookup also falls back to the default. Playback
     * loops when option A19 is on, and the ringer listener stays disabled until playRingtone
     * returns.
     */
    public static void playCustomRingtone(Context context, String phoneNumberString) {
        Uri ringtoneUri = null;
        ServiceEventsHandler.disableRingerListener();

        try {
            SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(context);
            String ringtoneString = sP.getString("X01","");
            // Treating the generic system ringtone setting as no choice lets a contact's own
            // ringtone win over it.
            if (ringtoneString.equals("content://settings/system/ringtone"))
                ringtoneString = "";
            if (ringtoneString.isEmpty()) {
                long contactId = new ContactsLookup(context).getContactId(phoneNumberString);

                //Get contact's ringtone
                ringtoneUri = new ContactsLookup(context).getRingtoneUri(String.valueOf(contactId));
            }
            else {
                ringtoneUri = Uri.parse(ringtoneString);
            }

            if (ringtoneUri == null) ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        } catch (Exception e) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        AppLogger.logInfo(context, "GestioneServizi", "playRingtoneEccezione() => Ringtone exception start!!");
        playRingtone(context, ringtoneUri, AppPreferences.isOptionA19(context), true, false);
        ServiceEventsHandler.enableRingerListener();
    }

    /**
     * Plays the default notification sound once, without looping and with bypassProfile set. If
     * getDefaultUri throws, the finally block still calls playRingtone with a null URI before the
     * exception reaches the caller.
     */
    public static void playDefaultNotificationSound(Context context) {
        AppLogger.logInfo(context, "GestioneServizi", "playSoundDefaultNotification()");
        Uri soundUri = null;
        try{
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }finally{
            playRingtone(context, soundUri, false, false, true);
        }
    }

    /**
     * Each stream is restored only when its save flag is set and its level is not -1; the flags are
     * cleared afterwards so a second call does nothing.
     */
    private static void restoreVolumeLevels(Context context) {
        AppLogger.logInfo(context, "GestioneServizi", "Restore volumes level!!");
        AudioManager mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // Music has its own flag because muteMusicStream can save the music level without
        // saveVolumeLevels having run.
        if (AppPreferences.isMusicVolumeSaved(context)) {
            if (AppPreferences.getSavedMusicVolume(context) != -1) {
                try {
                    Objects.requireNonNull(mAudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, AppPreferences.getSavedMusicVolume(context), 0);
                } catch (Exception e) {
                    AppLogger.logInfo(context, "GestioneServizi", "restoreAllsStreamsVolumeLevels() -> " + e.getMessage());
                }
            }
            AppPreferences.setMusicVolumeSaved(context, false);
        }
        // Ring, system and notification levels share the one flag that saveVolumeLevels sets.
        if (AppPreferences.isVolumeLevelsSaved(context)) {
            if (AppPreferences.getSavedRingVolume(context) != -1) {
                try {
                    Objects.requireNonNull(mAudioManager).setStreamVolume(AudioManager.STREAM_RING, AppPreferences.getSavedRingVolume(context), 0);
                } catch (Exception e) {
                    AppLogger.logInfo(context, "GestioneServizi", "restoreAllsStreamsVolumeLevels() -> " + e.getMessage());
                }
            }
            if (AppPreferences.getSavedSystemVolume(context) != -1) {
                try {
                    Objects.requireNonNull(mAudioManager).setStreamVolume(AudioManager.STREAM_SYSTEM, AppPreferences.getSavedSystemVolume(context), 0);
                } catch (Exception e) {
                    AppLogger.logInfo(context, "GestioneServizi", "restoreAllsStreamsVolumeLevels() -> " + e.getMessage());
                }
            }
            if (AppPreferences.getSavedNotificationVolume(context) != -1) {
                try {
                    Objects.requireNonNull(mAudioManager).setStreamVolume(AudioManager.STREAM_NOTIFICATION, AppPreferences.getSavedNotificationVolume(context), 0);
                } catch (Exception e) {
                    AppLogger.logInfo(context, "GestioneServizi", "restoreAllsStreamsVolumeLevels() -> " + e.getMessage());
                }
            }
            AppPreferences.setVolumeLevelsSaved(context, false);
        }
    }

    /**
     * Reapplies the filter saved by setRingerMode; setInterruptionFilter drops it when the API
     * level or listener access does not allow a change.
     */
    private static void restoreInterruptionFilter(Context context){

        setInterruptionFilter(context, AppPreferences.getSavedInterruptionFilter(context));

    }

    @SneakyThrows
    public static void restoreRingMode(Context context) {
        AppLogger.logInfo(context, "GestioneServizi", "Restore ring mode state!!!");
        if (AppUtils.isNougatOrLater() && !ServiceNotificationListener.isListenerAccessGranted(context)) {
            NotificationHelper.showInterruptionsNotification(context);
            throw new Android7NotAllowedDNDException();
        }
        ServiceEventsHandler.disableRingerListener();
        // Clearing the flag means the next setRingerMode with dndOnly captures a fresh snapshot
        // instead of keeping this one.
        AppPreferences.setRingerStateSaved(context,false);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (AppPreferences.isWw52Enabled(context)) {
            restoreVolumeLevels(context);
            switch (AppPreferences.getSavedRingerMode(context)) {
                case 0:
                    am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    restoreInterruptionFilter(context);
                    break;
                case 1:
                    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    restoreInterruptionFilter(context);
                    break;
                default:
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    restoreInterruptionFilter(context);
                    break;
            }
        }
        else
            setNormalRingerMode(context);

        ServiceEventsHandler.enableRingerListener();
    }

    /**
     * The result decides whether playRingtone starts a sound and whether stopRingtone stops one.
     */
    public static boolean isRingtoneActive(Context context) {
        boolean ringtoneStatus;
        try {
            AudioPlayer mp = AudioPlayer.getInstance(context);
            ringtoneStatus = mp.isPlaying();
        } catch (Exception e) {
            // Player not available
            ringtoneStatus = false;
        }
        return ringtoneStatus;
    }

    /**
     * The flag is set before the reads; a stream whose read fails keeps its old saved value.
     */
    private static void saveVolumeLevels(Context context) {
        AppLogger.logInfo(context, "GestioneServizi", "Save volumes level!!");
        AudioManager mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        AppPreferences.setVolumeLevelsSaved(context, true);

        try{
            // Writes the same saved music level that muteMusicStream uses but does not set the
            // music flag, so restoreVolumeLevels applies it only after muteMusicStream has set
            // that flag.
            AppPreferences.setSavedMusicVolume(Objects.requireNonNull(mAudioManager).getStreamVolume(AudioManager.STREAM_MUSIC), context);
        }catch(Exception e){
            AppLogger.logInfo(context,"GestioneServizi", "saveAllsStreamsVolumeLevels() -> " + e.getMessage());
        }

        try{
            AppPreferences.setSavedRingVolume(Objects.requireNonNull(mAudioManager).getStreamVolume(AudioManager.STREAM_RING), context);
        }catch(Exception e){
            AppLogger.logInfo(context,"GestioneServizi", "saveAllsStreamsVolumeLevels() -> " + e.getMessage());
        }

        try{
            AppPreferences.setSavedSystemVolume(Objects.requireNonNull(mAudioManager).getStreamVolume(AudioManager.STREAM_SYSTEM), context);
        }catch(Exception e){
            AppLogger.logInfo(context,"GestioneServizi", "saveAllsStreamsVolumeLevels() -> " + e.getMessage());
        }

        try{
            AppPreferences.setSavedNotificationVolume(Objects.requireNonNull(mAudioManager).getStreamVolume(AudioManager.STREAM_NOTIFICATION), context);
        }catch(Exception e){
            AppLogger.logInfo(context,"GestioneServizi", "saveAllsStreamsVolumeLevels() -> " + e.getMessage());
        }
    }

    /**
     * On API 21 to 22 the filter goes to ServiceNotificationListener.broadcastFilterMode; on
     * Marshmallow and later it is set directly on NotificationManager. Both need listener access;
     * without it, or on other API levels, the call does nothing and reports nothing.
     */
    private static void setInterruptionFilter(Context context, int filter){

        if (AppUtils.isApi21To22() && ServiceNotificationListener.isListenerAccessGranted(context)){
            ServiceNotificationListener.broadcastFilterMode(context, filter);
        }else if (AppUtils.isMarshmallowOrLater() && ServiceNotificationListener.isListenerAccessGranted(context)) {
            // Set the interruption filter
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Objects.requireNonNull(mNotificationManager).setInterruptionFilter(filter);
        }
    }

    /**
     * ringtone true selects vibrate. False selects silent and, in multi-ring mode, an interruption
     * filter: priority when option B020 is 2, otherwise none on API 21 to 22 or alarms on
     * Marshmallow and later. Example: from normal mode with dndOnly true and no saved state, it
     * saves mode 2, the current filter and all four volumes before switching. A second call finds
     * the flag set and saves nothing, so restoreRingMode returns to the first state.
     */
    public static void setRingerMode(Context context, Boolean ringtone, boolean dndOnly) throws Android7NotAllowedDNDException {
        AppLogger.logInfo(context, "GestioneServizi", "Set ringer mode!!!");
        if (AppUtils.isNougatOrLater() && !ServiceNotificationListener.isListenerAccessGranted(context)) {
            NotificationHelper.showInterruptionsNotification(context);
            throw new Android7NotAllowedDNDException();
        }
        ServiceEventsHandler.disableRingerListener();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Without dndOnly nothing is saved, yet restoreRingMode still reads the saved ringer mode
        // and filter left by any earlier snapshot.
        if (dndOnly && !AppPreferences.isRingerStateSaved(context)) {
            AppLogger.logInfo(context,"GestioneServizi", "Ringer mode previous state: -> " + am.getRingerMode());
            AppPreferences.setRingerStateSaved(context, true);
            AppPreferences.setSavedRingerMode(am.getRingerMode(), context);

            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Marshmallow and later read the filter from NotificationManager. API 21 to 22 ask the
            // listener instance, saving INTERRUPTION_FILTER_ALL if it is null or fails. Below
            // Lollipop the previously saved filter is left as is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppPreferences.setSavedInterruptionFilter(Objects.requireNonNull(mNotificationManager).getCurrentInterruptionFilter(), context);
                AppLogger.logInfo(context,"GestioneServizi", "Interruption filter previous state: -> " + mNotificationManager.getCurrentInterruptionFilter());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    AppPreferences.setSavedInterruptionFilter(Objects.requireNonNull(ServiceNotificationListener.getInstance()).getCurrentInterruptionFilter(), context);
                    AppLogger.logInfo(context,"GestioneServizi", "Interruption filter previous state: -> " + Objects.requireNonNull(ServiceNotificationListener.getInstance()).getCurrentInterruptionFilter());
                } catch (Exception e) {
                    AppPreferences.setSavedInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL, context);
                }
            }

            // Volumes are saved only from normal mode; otherwise the volume flag is left
            // unchanged, and restoreVolumeLevels acts on it as it stands.
            if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                saveVolumeLevels(context);
            }
        }
        try {
            if (ringtone) {

                am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

            } else {

                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                if (AppPreferences.isMultiRingMode(context)) {
                    if (AppUtils.isApi21To22()) {
                        if (AppPreferences.getOptionB020(context) == 2) {
                            setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                        }else{
                            setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_NONE);
                        }
                    }
                    if (AppUtils.isMarshmallowOrLater()) {
                        if (AppPreferences.getOptionB020(context) == 2) {
                            setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                        }else{
                            setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_ALARMS);
                        }
                    }
                }
            }
            // Option We52 mutes music in both vibrate and silent modes, saving the level on the
            // first mute only.
            if (AppPreferences.isOptionWe52(context)) {
                ServiceUtils.muteMusicStream(context);
            }
        } catch (SecurityException e) {
            if (AppUtils.isNougatOrLater()) {
                NotificationHelper.showInterruptionsNotification(context);
                ServiceEventsHandler.enableRingerListener();
                throw new Android7NotAllowedDNDException();
            }
        }
        ServiceEventsHandler.enableRingerListener();
    }

    /**
     * Both branches set INTERRUPTION_FILTER_ALL, and setInterruptionFilter checks listener access
     * itself. After the volumes are restored, the ring stream is raised to its maximum, overriding
     * the restored ring level: a saved ring level of 5 on a 7-step stream ends at 7.
     */
    private static void setNormalRingerMode(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        if (AppUtils.isApi21To22()){
            setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_ALL);
        }else if (AppUtils.isMarshmallowOrLater() && ServiceNotificationListener.isListenerAccessGranted(context)) {
            setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_ALL);
        }
        restoreVolumeLevels(context);
        setRingVolumeMax(context);
    }

    private static void setRingVolumeMax(Context context) {
        AppLogger.logInfo(context, "GestioneServizi", "Set ring stream volume to max!!!");
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
    }

    /**
     * Called with false, it stores whether Bluetooth is on in A24 and turns it off. Called with
     * true, it turns Bluetooth on if A24 is true and off otherwise. A null default adapter means
     * the device has no Bluetooth, and every exception is swallowed.
     */
    public static void toggleBluetooth(Context context, Boolean state) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return;
            }

            if (state) {
                if (AppPreferences.isOptionA24(context)) {
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                    }
                } else {
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    }
                }
            } else {
                AppPreferences.setOptionA24(bluetoothAdapter.isEnabled(), context);

                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Saves the mobile-data state in P124 when entering; when leaving, a saved true turns mobile
     * data back on and false turns it off.
     */
    public static void toggleMobileData(Context context, Boolean state) {
        boolean enabled;
        try {
            if (state) {
                if (AppPreferences.isOptionP124(context)) {
                    turnMobileDataOn(context);
                } else {
                    turnMobileDataOff(context);
                }
            } else {
                // If the reflective read fails it returns false, so a later call with true turns
                // mobile data off.
                enabled = isMobileDataEnabled(context);
                AppPreferences.setOptionP124(enabled, context);
                turnMobileDataOff(context);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Follows the same pattern as toggleBluetooth, with A22 holding the saved Wi-Fi state; a null
     * WifiManager returns at once and any exception is swallowed.
     */
    public static void toggleWifi(Context context, boolean state)
    {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null)
                return;

            if (state) {
                if (AppPreferences.isOptionA22(context)) {
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                    }
                } else {
                    if (wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(false);
                    }
                }
            } else {
                AppPreferences.setOptionA22(wifiManager.isWifiEnabled(), context);

                if (wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(false);
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Does nothing while the player is already playing, so a new request never cuts off a sound in
     * progress. Option W763 is a percentage scaled to the range 0 to 1: 75 becomes 0.75.
     */
    private static void playRingtone(Context context, Uri mediaSound, boolean loopMode, boolean audioUsage, boolean bypassProfile) {
        if (!isRingtoneActive(context)) {
            float volumePercentage = AppPreferences.getOptionW763(context) / 100F;
            AudioPlayer mp = AudioPlayer.getInstance(context);
            mp.play(mediaSound, loopMode, volumePercentage, audioUsage, bypassProfile);
        }
    }

    /**
     * Checks isRingtoneActive first, so stop is only sent to a player that reports playing;
     * failures from stop are ignored.
     */
    public static void stopRingtone(Context context) {
        if(isRingtoneActive(context)){
            try {
                AudioPlayer mp = AudioPlayer.getInstance(context);
                mp.stop();
            } catch (Exception ignored) {

            }
        }
    }


}
