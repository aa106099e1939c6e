package com.garvidex.garvidex.service;

import android.app.role.RoleManager;
import android.content.Context;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.TelecomManager;

import androidx.annotation.RequiresApi;

import com.garvidex.garvidex.broadCast.BroadcastChiamateInArrivo;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.AppLogger;

/**
 * Call screening from Android 7 on, where ending a ringing call is no longer allowed: while
 * ServiceEventsHandler runs and the app screens calls (it is the default dialer, or holds the call
 * screening role from Android 10), a caller that BroadcastChiamateInArrivo does not let through
 * is rejected when the running profile blocks calls (or, with no profile, when call silencing is
 * on), as the call receiver does with a ringing call.
 */
@RequiresApi(Build.VERSION_CODES.N)
public class ServiceCallScreening extends CallScreeningService {

    /**
     * Set by ServiceEventsHandler.onCreate and cleared in its onDestroy. While it is false, every
     * call is let through.
     */
    private static boolean registered = false;

    /**
     * From Android 10 only the call screening role counts. Before that, the app must be the
     * default dialer. A missing system service gives false.
     */
    public static boolean isEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        }
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return telecomManager != null && context.getPackageName().equals(telecomManager.getDefaultDialerPackage());
    }

    public static void register(Context context) {
        registered = true;
        AppLogger.logInfo(context, "ServiceCallScreening", "register()");
    }

    public static void unregister(Context context) {
        registered = false;
    }

    @Override
    public void onScreenCall(Call.Details callDetails) {
        // Calls are allowed by default. A call with no handle is never blocked.
        boolean block = false;
        if (registered && callDetails.getHandle() != null) {
            String number = callDetails.getHandle().getSchemeSpecificPart();
            if (!BroadcastChiamateInArrivo.isCallAllowed(this, number)) {
                if (Profile.hasExecutedProfile(getContentResolver())) {
                    Profile profilo = Profile.getRunningProfile(getContentResolver());
                    block = profilo != null && profilo.isBlockCalls();
                } else {
                    block = AppPreferences.isOptionA4147(this);
                }
            }
        }
        AppLogger.logInfo(this, "ServiceCallScreening", "onScreenCall() -> block: " + block);
        // A response is sent for every screened call, including allowed ones. Disallow and reject
        // always carry the same value.
        respondToCall(callDetails, new CallResponse.Builder()
                .setDisallowCall(block)
                .setRejectCall(block)
                .build());
    }
}
