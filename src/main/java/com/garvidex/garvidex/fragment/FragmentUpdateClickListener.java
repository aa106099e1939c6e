/*
 * Click listener that opens the fragment's order menu by calling the static
 * CalendarEventsFragment.openOrderMenu with the held fragment and the clicked view.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

public final class FragmentUpdateClickListener implements View.OnClickListener {
    public final CalendarEventsFragment fragment;

    public FragmentUpdateClickListener(CalendarEventsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        CalendarEventsFragment.openOrderMenu(fragment, view);
    }
}
