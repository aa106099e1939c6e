/*
 * Holds one CalendarEventsFragment and forwards every click it receives, with the clicked view, to
 * that fragment's onIncludeKeysClick.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

public final class EditViewClickListener implements View.OnClickListener {

    public final CalendarEventsFragment fragment;

    public EditViewClickListener(CalendarEventsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onIncludeKeysClick(view);
    }
}
