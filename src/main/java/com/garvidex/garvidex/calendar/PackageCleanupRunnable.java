/*
 * Calls PackageName.removeUninstalledPackages with a stored Context when run, so the cleanup can
 * be handed to a thread or executor.
 */
package com.garvidex.garvidex.calendar;

import android.content.Context;

/**
 * Wraps {@link PackageName#removeUninstalledPackages(Context)} within a runnable
 *
 */
public final class PackageCleanupRunnable implements Runnable {

    public final Context context;

    public PackageCleanupRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        PackageName.removeUninstalledPackages(context);

    }
}
