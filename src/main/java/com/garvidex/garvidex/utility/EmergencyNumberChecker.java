package com.garvidex.garvidex.utility;

import android.content.ContentResolver;
import android.content.Context;

import com.garvidex.garvidex.calendar.IncomingCall;
import com.garvidex.garvidex.preferences.AppPreferences;

/**
 * The repeated-caller rule: a number that calls the set number of times (A09) within the set
 * minutes (A10) rings through. Each check counts one call of the number in tbChiamate; a call
 * after the window has passed starts a new count.
 */
public class EmergencyNumberChecker {

    private final Context context;
    private final String number;

    public EmergencyNumberChecker(final Context context, final String number) {
        this.context = context;
        this.number = number;
    }

    public boolean checkLimitReached() {
        final ContentResolver resolver = context.getContentResolver();
        final long now = System.currentTimeMillis();
        // A10 is in minutes. Multiplying by 60000L computes in long, so 5 minutes gives 300000 ms
        // without int overflow.
        final long window = AppPreferences.getOptionA10(context) * 60000L;

        IncomingCall call = IncomingCall.getByNumber(resolver, number);
        if (call == null) {
            call = new IncomingCall();
            call.number = number;
            call.time = now;
            call.callCount = 1;
            IncomingCall.insert(resolver, call);
        } else {
            // Strictly greater, so a call exactly at the window's end still adds to the count.
            if (now - call.time > window) {
                call.time = now;
                call.callCount = 1;
            } else {
                call.callCount++;
            }
            IncomingCall.update(resolver, call);
        }
        // Example: with A09 = 3, the third call inside the window returns true. The count does not
        // reset on reaching the limit, so later calls in the window also return true.
        return call.callCount >= AppPreferences.getOptionA09(context);
    }
}
