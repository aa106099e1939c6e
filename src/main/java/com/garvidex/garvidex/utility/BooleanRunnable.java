/*
 * Runnable that keeps a LicenseGate and a boolean from construction and later passes that same
 * boolean to the gate's eventListener.
 */
package com.garvidex.garvidex.utility;

public final class BooleanRunnable implements Runnable {
    public final LicenseGate owner;
    public final boolean flag;

    public BooleanRunnable(LicenseGate owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.owner.eventListener(this.flag);
    }
}
