// Stand-in for QuickReturn's attacher (com.felipecsl.quickreturn.library): ties a header view to a scrolling view so the header slides away while the content scrolls down and slides back as soon as it scrolls up.
package com.felipecsl.quickreturn.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public abstract class QuickReturnAttacher {

    /**
     * Returns the attacher for the given scrolling view. Lists and grids are supported.
     */
    public static QuickReturnAttacher forView(ViewGroup scrollingView) {
        if (scrollingView instanceof AbsListView) {
            return new AbsListViewQuickReturnAttacher((AbsListView) scrollingView);
        }
        throw new UnsupportedOperationException("No quick-return attacher for " + scrollingView.getClass().getName());
    }

    /**
     * Makes targetView follow the scrolling. position 0 keeps it on the top edge (it slides up to
     * hide), any other value on the bottom edge (it slides down to hide). height is the distance
     * it travels to hide, and for the top edge also the room kept free above the first row.
     */
    public abstract void addTargetView(View targetView, int position, int height);
}
