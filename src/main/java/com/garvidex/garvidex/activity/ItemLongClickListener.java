package com.garvidex.garvidex.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * Long click on a quick-start whitelist row: asks to confirm its deletion.
 */
public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final ActivityWhiteListAvvioRapido activity;

    public ItemLongClickListener(ActivityWhiteListAvvioRapido activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The activity's return value decides whether the long click is consumed, so that no
        // normal click follows it.
        return activity.handleItemLongClick(parent, view, position, id);
    }
}
