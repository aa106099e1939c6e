/*
 * Adapts a view click into a call that opens an event through the adapter.
 */
package com.garvidex.garvidex.adapter;

import android.view.View;

public  final class ItemClickListener implements android.view.View.OnClickListener {
    public final EligibleEventsAdapter adapter;
    public ItemClickListener(EligibleEventsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        // Passes the clicked view itself.
        adapter.openEvent(view);
    }
}
