/*
 * Popup-menu listener bound to one CalendarEventsFragment; each selected item goes to
 * onOrderMenuItemSelected, and its boolean is returned as the handled flag.
 */
package com.garvidex.garvidex.fragment;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class EditMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    public final CalendarEventsFragment fragment;

    public EditMenuItemListener(CalendarEventsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return this.fragment.onOrderMenuItemSelected(item);
    }
}
