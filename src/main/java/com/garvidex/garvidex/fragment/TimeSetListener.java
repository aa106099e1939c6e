package com.garvidex.garvidex.fragment;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

/**
 * Time picker listener that passes the chosen hour, minute and second to onTimeSet, together
 * with the name it was built with.
 */
public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final ProfileListFragment fragment;
    public final String name;

    @Override
    public final void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute, int second) {
        this.fragment.onTimeSet(this.name, dialog, hourOfDay, minute, second);
    }

    public TimeSetListener(ProfileListFragment fragment, String name) {
        this.fragment = fragment;
        this.name = name;
    }
}
