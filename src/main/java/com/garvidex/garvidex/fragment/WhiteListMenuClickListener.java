/*
 * Popup menu item listener that delegates to the white-list actions' handleMenuItem and returns
 * its result, which tells the popup menu whether the click was consumed.
 */
package com.garvidex.garvidex.fragment;

import android.view.MenuItem;

public final class WhiteListMenuClickListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    public final FragmWhiteListProf.WhiteListActions whiteListProfile;

    public WhiteListMenuClickListener(FragmWhiteListProf.WhiteListActions whiteListProfile) {
        this.whiteListProfile = whiteListProfile;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return whiteListProfile.handleMenuItem(item);
    }
}
