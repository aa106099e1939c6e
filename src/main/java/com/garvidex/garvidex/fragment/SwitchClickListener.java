/*
 * Click listener tied to one SwitchCompat: each click calls the fragment's onIncludeClick with
 * that switch, captured at construction, and the view that received the click.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

public final class SwitchClickListener implements View.OnClickListener {
    public final CalendarEventsFragment fragment;
    public final SwitchCompat switchView;

    public SwitchClickListener(CalendarEventsFragment fragment, SwitchCompat switchView) {
        this.fragment = fragment;
        this.switchView = switchView;
    }

    @Override
    public final void onClick(View view) {
        fragment.onIncludeClick(switchView, view);
    }
}
