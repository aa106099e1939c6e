/*
 * View click listener that forwards every click, with the clicked view, to the calendar fragment's
 * onExcludeKeysClick handler.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

public final class FragmentClickListener implements View.OnClickListener {
    public final CalendarEventsFragment fragment;

    public FragmentClickListener(CalendarEventsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.onExcludeKeysClick(view);
    }
}
