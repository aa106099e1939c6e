/*
 * Forwards a view click to CalendarEventsFragment.onExcludeClick together with a SwitchCompat
 * captured at construction, which the handler receives besides the clicked view.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

public final class SwitchCompatClickListener implements View.OnClickListener {

    public final CalendarEventsFragment prefsFragment;
    /**
     * May be a different view from the one clicked, so both are passed.
     */
    public final SwitchCompat switchCompat;

    public SwitchCompatClickListener(CalendarEventsFragment prefsFragment, SwitchCompat switchCompat) {
        this.prefsFragment = prefsFragment;
        this.switchCompat = switchCompat;
    }

    @Override
    public final void onClick(View view) {
        this.prefsFragment.onExcludeClick(this.switchCompat, view);
    }
}
