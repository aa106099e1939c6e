/*
 * Runnable that dismisses the manager's current bar; the manager posts it as the auto-hide timer.
 */
package com.garvidex.garvidex.g;

public final class HideSnackRunnable implements Runnable {
    public final SnackManager manager;

    public HideSnackRunnable(SnackManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.dismiss();
    }
}
