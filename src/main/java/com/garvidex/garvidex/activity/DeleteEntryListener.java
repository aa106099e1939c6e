/*
 * Captures a row id, kept as a string, and its list view. When run later, it hands both to the
 * activity's removeEntry.
 */
package com.garvidex.garvidex.activity;

import android.widget.AdapterView;

/**
 * Snackbar action that deletes one quick-start whitelist row once confirmed.
 */
public final class DeleteEntryListener implements Runnable {

    public final ActivityWhiteListAvvioRapido activity;
    public final String id;
    public final AdapterView parent;

    public DeleteEntryListener(ActivityWhiteListAvvioRapido activity, String id, AdapterView parent) {
        this.activity = activity;
        this.id = id;
        this.parent = parent;
    }

    @Override
    public final void run() {
        activity.removeEntry(id, parent);
    }
}
