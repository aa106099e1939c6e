/*
 * List item click listener that passes the adapter view, row view, position and row id unchanged
 * to the calendar fragment's onEventItemClick.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;
import android.widget.AdapterView;

public final class FragmentItemClickListener2 implements AdapterView.OnItemClickListener {
    public final CalendarEventsFragment fragment;

    public FragmentItemClickListener2(CalendarEventsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.onEventItemClick(parent, view, position, id);
    }
}
