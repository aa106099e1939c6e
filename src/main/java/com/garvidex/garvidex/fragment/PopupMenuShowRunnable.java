package com.garvidex.garvidex.fragment;

import androidx.appcompat.widget.PopupMenu;

/**
 * Wraps showing a popup menu in a Runnable so it can be posted and run later.
 */
public final class PopupMenuShowRunnable implements Runnable {

    public final PopupMenu popupMenu;

    public PopupMenuShowRunnable(PopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    @Override
    public final void run() {
        // Runs on whatever thread posts this runnable.
        this.popupMenu.a();
    }
}
