/*
 * Binds one Profile to a RecurrencePicker callback. When a recurrence is chosen,
 * ProfileListActions.onRecurrenceSet receives that profile along with the recurrence string and
 * Time.
 */
package com.garvidex.garvidex.fragment;

import android.text.format.Time;

import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.fragment.ProfileListFragment.ProfileListActions;
import com.garvidex.garvidex.recurrence.RecurrencePicker;

public final class RecurrenceChangeListener implements RecurrencePicker.OnRecurrenceChangedListener {

    public final ProfileListActions fragment;
    public final Profile item;

    public RecurrenceChangeListener(ProfileListActions fragment, Profile item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public final void onTimeChanged(String recurrence, Time time) {
        // Both values come straight from the picker; nothing is checked or copied here.
        this.fragment.onRecurrenceSet(this.item, recurrence, time);
    }
}
