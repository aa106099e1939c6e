package com.garvidex.garvidex.activity;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;

/**
 * Base of the app's screens: the checks and requests that PermissionUtils, NotificationHelper and
 * the fragments make through their activity (the call-handling role, the permission flow, the
 * premium state).
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request code of the system screen that hands this app the call-handling role.
     */
    static final int REQUEST_DEFAULT_DIALER = 1970;

    /**
     * True when this app handles calls: from Android Q it holds the call screening role, before
     * that it is the default dialer. When it does not, the dialog that asks for it is shown.
     */
    public static boolean isDefaultDialer(Activity activity) {
        if (isCallRoleHeld(activity)) {
            return true;
        }
        // A false result means the dialog is already showing, so callers should not show another
        // prompt.
        NotificationHelper.showDefaultDialerDialog(activity);
        return false;
    }

    private static boolean isCallRoleHeld(Context context) {
        if (AppUtils.isQOrLater()) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            // A missing RoleManager counts as not holding the role.
            return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        }
        TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
        // Only an exact match with this app's package name counts as being the default dialer.
        return telecomManager != null
                && context.getPackageName().equals(telecomManager.getDefaultDialerPackage());
    }

    /**
     * Permissions are requested only while the activity is alive to receive the result.
     */
    public static boolean isPermissionFlowEnabled(Activity activity) {
        // Both checks are needed: an activity can be finishing before it is destroyed.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The premium functions are open in the PRO edition and during a running trial.
     */
    public static boolean isPremiumUnlocked(Context context) {
        // This is simply the negation of isFreeVersionLimited.
        return !AppUtils.isFreeVersionLimited(context);
    }

    /**
     * OK of the default dialer dialog: opens the system screen that hands this app the role.
     */
    public void showDefaultAppPermissionRequest() {
        Intent intent;
        if (AppUtils.isQOrLater()) {
            RoleManager roleManager = getSystemService(RoleManager.class);
            intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
        } else {
            intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                    .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
        }
        // The answer comes back to onActivityResult under REQUEST_DEFAULT_DIALER.
        startActivityForResult(intent, REQUEST_DEFAULT_DIALER);
    }

    /**
     * Cancel of the default dialer dialog: a snackbar keeps the request at hand.
     */
    public void onDefaultDialerDenied() {
        NotificationHelper.showDialerDefaultDialog(this);
    }
}
