// Stand-in for QuickReturn's list attacher (com.felipecsl.quickreturn.library): follows the scrolling of a ListView or GridView and slides the attached views in and out; other scroll listeners are added through it, since it is the list's own scroll listener.
package com.felipecsl.quickreturn.library;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;

import java.util.ArrayList;
import java.util.List;

public class AbsListViewQuickReturnAttacher extends QuickReturnAttacher implements AbsListView.OnScrollListener {

    private final AbsListView listView;
    private final List<AbsListView.OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<Target> targets = new ArrayList<>();

    // First visible row at the previous scroll event: its position, top edge and height.
    private int lastFirstPosition = -1;
    private int lastFirstTop;
    private int lastFirstHeight;

    public AbsListViewQuickReturnAttacher(AbsListView listView) {
        this.listView = listView;
        listView.setOnScrollListener(this);
    }

    @Override
    public void addTargetView(View targetView, int position, int height) {
        targets.add(new Target(targetView, position == 0, height));
        ListAdapter adapter = listView.getAdapter();
        if (position == 0 && adapter instanceof QuickReturnAdapter) {
            ((QuickReturnAdapter) adapter).setPlaceholderHeight(height);
        }
    }

    public void addOnScrollListener(AbsListView.OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        for (AbsListView.OnScrollListener listener : scrollListeners) {
            listener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (AbsListView.OnScrollListener listener : scrollListeners) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        if (view.getChildCount() == 0) {
            return;
        }
        View first = view.getChildAt(0);
        int top = first.getTop();

        // How far the content moved up since the last event, measured on the rows that stayed on
        // screen; a big jump (a new list, a jump to the top) counts as no movement.
        int scrolled = 0;
        if (lastFirstPosition == firstVisibleItem) {
            scrolled = lastFirstTop - top;
        } else if (lastFirstPosition >= 0 && firstVisibleItem > lastFirstPosition) {
            scrolled = lastFirstTop + lastFirstHeight - top;
        } else if (lastFirstPosition >= 0 && firstVisibleItem < lastFirstPosition) {
            scrolled = lastFirstTop - (top + first.getHeight());
        }
        lastFirstPosition = firstVisibleItem;
        lastFirstTop = top;
        lastFirstHeight = first.getHeight();

        for (Target target : targets) {
            target.scrollBy(scrolled, firstVisibleItem == 0 ? top : Integer.MIN_VALUE);
        }
    }

    private static final class Target {
        private final View view;
        private final boolean onTop;
        private final int height;
        private int offset;

        Target(View view, boolean onTop, int height) {
            this.view = view;
            this.onTop = onTop;
            this.height = height;
        }

        /**
         * Moves the view against the scrolling, between shown (offset 0) and hidden (offset
         * height). While the first row is on screen a top view never hides more than the content
         * has scrolled, so at the very top it is always fully shown.
         */
        void scrollBy(int scrolled, int firstRowTop) {
            offset = Math.max(0, Math.min(height, offset + scrolled));
            if (onTop && firstRowTop != Integer.MIN_VALUE) {
                offset = Math.min(offset, -firstRowTop);
            }
            view.setTranslationY(onTop ? -offset : offset);
        }
    }
}
