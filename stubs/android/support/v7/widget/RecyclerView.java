/*
 * Stand-in for the Android support library's RecyclerView (com.android.support:recyclerview-v7
 * 26.0.2), which is not served here; the served slidinguppanel 3.4.0 library asks whether its
 * scrollable view is one, to read how far it is scrolled. The app has no such view (it uses
 * androidx), so this holds only the members slidinguppanel calls, for a subclass to give.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclerView extends ViewGroup {

    public RecyclerView(Context context) {
        super(context);
    }

    public abstract Adapter getAdapter();

    public abstract LayoutManager getLayoutManager();

    /**
     * The adapter position of a child view.
     */
    public abstract int getChildLayoutPosition(View child);

    public abstract static class Adapter {
        public abstract int getItemCount();
    }

    public abstract static class LayoutManager {

        /**
         * Bounds ignore item decorations here, unlike RecyclerView, which adds their insets.
         */
        public int getDecoratedTop(View child) {
            return child.getTop();
        }

        public int getDecoratedBottom(View child) {
            return child.getBottom();
        }

        public int getDecoratedMeasuredHeight(View child) {
            return child.getMeasuredHeight();
        }
    }
}
