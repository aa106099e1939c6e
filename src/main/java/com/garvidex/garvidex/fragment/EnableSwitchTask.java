package com.garvidex.garvidex.fragment;

import android.widget.CompoundButton;

import java.util.TimerTask;

/**
 * Runs on a Timer thread, so the switch re-enable is posted to the UI thread. Any exception, such
 * as a detached fragment with no activity, is ignored.
 */
class EnableSwitchTask extends TimerTask {

    final CalendarFragment fragment;
    final CompoundButton buttonView;

    EnableSwitchTask(CalendarFragment fragment, CompoundButton buttonView) {
        this.fragment = fragment;
        this.buttonView = buttonView;
    }

    @Override
    public void run() {
        try {
            fragment.getActivity().runOnUiThread(new CompoundButtonUncheckRunnable(buttonView));
            // This call runs on the timer thread, not inside the posted runnable.
            fragment.calendarToggleLayout.setEnabled(true);
        } catch (Exception ignored) { }
    }

    /** Enables the button again; posted to the UI thread by run. */
    static void uncheck(CompoundButton button) {
        button.setEnabled(true);
    }
}
