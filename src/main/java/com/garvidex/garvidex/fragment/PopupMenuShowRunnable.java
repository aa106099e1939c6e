package com.garvidex.garvidex.fragment;

import androidx.appcompat.widget.PopupMenu;

/**
 * Closes a popup menu when run, so a shown menu can be posted to close later.
 */
public final class PopupMenuShowRunnable implements Runnable {

    public final PopupMenu popupMenu;

    public PopupMenuShowRunnable(PopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    @Override
    public final void run() {
        // Runs on whatever thread posts this runnable.
        this.popupMenu.dismiss();
    }
}
