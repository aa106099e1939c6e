/*
 * Dismiss listener the manager sets on each shown bar, so an action click leads to
 * SnackManager.dismiss.
 */
package com.garvidex.garvidex.g;

public final class ManagerDismissCallback implements SnackBar.DismissListener {
    public final SnackManager manager;

    public ManagerDismissCallback(SnackManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onDismissed() {
        manager.dismiss();
    }
}
