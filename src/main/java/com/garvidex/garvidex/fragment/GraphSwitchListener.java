/*
 * Adapts CalendarEventsFragment to CustomSwitchButton's click interface by forwarding each switch
 * click, with the clicked button, to the fragment's onGraphSwitchClick.
 */
package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.customView.CustomSwitchButton;

public final class GraphSwitchListener
        implements CustomSwitchButton.OnCustomClickListener {

    public GraphSwitchListener(CalendarEventsFragment calendareventsfragment) {
        fragment = calendareventsfragment;
    }

    @Override
    public final void onSwitchClicked(CustomSwitchButton customswitchbutton) {
        fragment.onGraphSwitchClick(customswitchbutton);
    }

    public final CalendarEventsFragment fragment;
}
