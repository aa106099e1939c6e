/*
 * Relays a click on the help view to CalendarFragment.onHelpClick, which opens the calendar help
 * dialog.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

public final class HelpClickListener implements View.OnClickListener {

    public final CalendarFragment fragment;

    public HelpClickListener(CalendarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.onHelpClick(v);
    }
}
