package com.garvidex.garvidex.activity;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

/**
 * Forwards the insert popup's item clicks to the add button listener.
 */
public final class PopupDismissListener implements PopupMenu.OnMenuItemClickListener {

    public final AddButtonListener listener;

    public PopupDismissListener(AddButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // The returned value tells the popup whether the item click was handled.
        return listener.onMenuItem(item);
    }
}
