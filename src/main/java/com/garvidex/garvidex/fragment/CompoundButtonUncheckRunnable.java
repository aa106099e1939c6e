package com.garvidex.garvidex.fragment;

import android.widget.CompoundButton;

/**
 * Defers re-enabling a button so it can be posted and run later.
 */
public final class CompoundButtonUncheckRunnable implements Runnable {

    public final CompoundButton compoundButton;

    public CompoundButtonUncheckRunnable(CompoundButton button) {
        this.compoundButton = button;
    }

    @Override
    public final void run() {
        // Delegates to the static helper so the same logic is used wherever this is done.
        EnableSwitchTask.enable(this.compoundButton);
    }
}
