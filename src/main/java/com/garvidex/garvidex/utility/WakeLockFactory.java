/*
 * Creates a partial wake lock, which keeps the CPU running while the screen may turn off. It is
 * tagged with the package name followed by ":wakeLockTag".
 */
package com.garvidex.garvidex.utility;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockFactory {
    public static PowerManager.WakeLock createWakeLock(Context ctx)
    {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // The lock is returned without being acquired. The caller must acquire and release it.
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                ctx.getPackageName() + ":wakeLockTag");
    }
}
