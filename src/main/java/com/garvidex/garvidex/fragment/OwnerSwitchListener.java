/*
 * Forwards each CustomSwitchButton switch click, with the clicked button, to onOffsetClick on the
 * CalendarFragment passed in at construction.
 */
package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.customView.CustomSwitchButton;

public final class OwnerSwitchListener
        implements CustomSwitchButton.OnCustomClickListener {

    public OwnerSwitchListener(CalendarFragment calendarfragment) {
        owner = calendarfragment;
    }

    @Override
    public final void onSwitchClicked(CustomSwitchButton customswitchbutton) {
        owner.onOffsetClick(customswitchbutton);
    }

    public final CalendarFragment owner;
}
