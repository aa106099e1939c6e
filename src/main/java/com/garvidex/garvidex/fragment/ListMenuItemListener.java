/*
 * Popup-menu listener bound to one ProfileListFragment; each chosen item is handed to
 * onMenuItemSelected, and its boolean result is returned as the handled flag.
 */
package com.garvidex.garvidex.fragment;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class ListMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    public final ProfileListFragment fragment;

    public ListMenuItemListener(ProfileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return this.fragment.onMenuItemSelected(item);
    }
}
