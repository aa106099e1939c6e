package com.garvidex.garvidex.fragment;

import android.view.View;
import android.widget.AbsListView;

/**
 * Stateless singleton. Each view the list moves to its scrap heap is handed to
 * ProfileListFragment.clearViewFocus.
 */
public final class ScrapHeapListener implements AbsListView.RecyclerListener {

    public static final ScrapHeapListener INSTANCE = new ScrapHeapListener();

    private ScrapHeapListener() {
    }

    @Override
    public final void onMovedToScrapHeap(View view) {
        ProfileListFragment.clearViewFocus(view);
    }
}
