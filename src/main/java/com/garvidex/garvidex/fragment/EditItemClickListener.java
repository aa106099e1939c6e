/*
 * Holds one CalendarEventsFragment and forwards every click it receives, with the clicked view, to
 * that fragment's onCollapseClick.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

public final class EditItemClickListener implements View.OnClickListener {

    public final CalendarEventsFragment fragment;

    public EditItemClickListener(CalendarEventsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onCollapseClick(view);
    }
}
