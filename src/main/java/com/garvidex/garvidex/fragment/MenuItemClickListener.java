/*
 * Forwards popup menu selections to FragmWhiteListProf.onOrderItemSelected and returns its
 * boolean, which PopupMenu treats as whether the click was handled.
 */
package com.garvidex.garvidex.fragment;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    public final FragmWhiteListProf whiteListProf;

    public MenuItemClickListener(FragmWhiteListProf whiteListProf) {
        this.whiteListProf = whiteListProf;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return this.whiteListProf.onOrderItemSelected(item);
    }
}
