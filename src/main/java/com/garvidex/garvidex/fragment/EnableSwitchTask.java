package com.garvidex.garvidex.fragment;

import android.widget.CompoundButton;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs on a Timer thread, so the switch and layout re-enables are posted to the UI thread, and
 * the Timer is cancelled so its thread ends. Any exception, such as a detached fragment with no
 * activity, is ignored.
 */
class EnableSwitchTask extends TimerTask {

    final CalendarFragment fragment;
    final CompoundButton buttonView;
    final Timer timer;

    EnableSwitchTask(CalendarFragment fragment, CompoundButton buttonView, Timer timer) {
        this.fragment = fragment;
        this.buttonView = buttonView;
        this.timer = timer;
    }

    @Override
    public void run() {
        timer.cancel();
        try {
            fragment.getActivity().runOnUiThread(new CompoundButtonUncheckRunnable(buttonView));
            fragment.getActivity().runOnUiThread(() -> fragment.calendarToggleLayout.setEnabled(true));
        } catch (Exception ignored) { }
    }

    /** Enables the button again; posted to the UI thread by run. */
    static void enable(CompoundButton button) {
        button.setEnabled(true);
    }
}
