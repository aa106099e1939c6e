/*
 * Checks how PermissionUtils.requestPhonePermissions behaves across three calls on one activity.
 * The first call sends the request straight to the system with no dialog. The second shows an
 * explanation dialog. Once all three permissions are granted, the call returns true. The calls
 * must run in this order, because the second call's dialog depends on the first request having
 * been made.
 */
package com.garvidex.garvidex.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone permission request: the first time only the system asks, later requests first
 * explain which permissions the app needs.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void theFirstPhoneRequestGoesStraightToTheSystemAndLaterOnesExplainIt() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // The permissions are not granted yet, so the call answers false, and no dialog may appear
        // on this first try.
        assertFalse(PermissionUtils.requestPhonePermissions(activity, 1949));
        assertNull(ShadowDialog.getLatestDialog());
        // The system request must hold exactly these three permissions, in this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                        Manifest.permission.ANSWER_PHONE_CALLS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        assertFalse(PermissionUtils.requestPhonePermissions(activity, 1949));
        // Idling runs any work posted to the main thread, so a dialog shown from there exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        // The dialog's message must name the phone permission group in single quotes.
        assertTrue(((TextView) explanation.findViewById(android.R.id.message)).getText().toString().contains("'phone'"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS);
        // With all three granted, the same call answers true.
        assertTrue(PermissionUtils.requestPhonePermissions(activity, 1949));
    }
}
