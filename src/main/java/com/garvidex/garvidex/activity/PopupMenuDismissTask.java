package com.garvidex.garvidex.activity;

import androidx.appcompat.widget.PopupMenu;

/**
 * Closes a popup menu when it runs; posted with a delay so an open menu times out.
 */
public final class PopupMenuDismissTask implements Runnable {

    public final PopupMenu popupMenu;

    public PopupMenuDismissTask(PopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    @Override
    public final void run() {
        // The task keeps a reference to the menu until it runs or is removed from its handler.
        popupMenu.dismiss();
    }
}
