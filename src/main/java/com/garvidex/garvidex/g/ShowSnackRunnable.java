/*
 * End action of the slide-in animation: once the bar has finished sliding in, it calls the
 * manager's onActionNotify for that bar.
 */
package com.garvidex.garvidex.g;

public final class ShowSnackRunnable implements Runnable {
    public final SnackManager manager;
    public final SnackBar snackBar;

    public ShowSnackRunnable(SnackManager manager, SnackBar snackBar) {
        this.manager = manager;
        this.snackBar = snackBar;
    }

    @Override
    public final void run() {
        manager.onActionNotify(snackBar);
    }
}
