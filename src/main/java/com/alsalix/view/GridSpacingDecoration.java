/*
 * Item decoration that spaces a RecyclerView grid evenly. Each item's column is its adapter
 * position modulo spanCount, and the left and right offsets are split so every gap between columns
 * adds up to spacing. With includeEdge the outer edges and the first row's top also get spacing,
 * and every item gets bottom spacing; without it only rows after the first get top spacing.
 */
package com.alsalix.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % this.spanCount;
        int spacingValue;
        int offset;
        // Example with spanCount 3 and spacing 30: edge mode gives left/right of 30/10, 20/20 and
        // 10/30 for columns 0 to 2, while the other branch gives 0/20, 10/10 and 20/0.
        if(this.includeEdge) {
            spacingValue = this.spacing;
            offset = spacingValue - column * spacingValue / this.spanCount;
            outRect.left = offset;
            column += 1;
            spacingValue = this.spacing;
            offset = column * spacingValue / this.spanCount;
            outRect.right = offset;
            if(position < this.spanCount) {
                outRect.top = this.spacing;
            }

            outRect.bottom = this.spacing;
        } else {
            spacingValue = this.spacing;
            offset = spacingValue * column / this.spanCount;
            outRect.left = offset;
            spacingValue = this.spacing;
            column += 1;
            offset = this.spacing;
            int consumed = column * offset / this.spanCount;
            offset = spacingValue - consumed;
            outRect.right = offset;
            if(position >= this.spanCount) {
                outRect.top = this.spacing;
            }
        }

    }
}
