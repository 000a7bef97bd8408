/*
 * Draws a divider between adjacent rows of a RecyclerView. Every item except adapter position 0 is
 * pushed down by the divider's intrinsic height. The divider is painted in that gap below each
 * visible child except the last, spanning the list's width inside its padding.
 */
package com.galvinor.employee.inheriten;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class DividerDecoration extends RecyclerView.ItemDecoration {

	private Drawable divider;

	public DividerDecoration(Drawable divider) {
		this.divider = divider;
	}

	@Override
	public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		if (parent.getChildAdapterPosition(view) == 0)
			return;

		int dividerHeight = divider.getIntrinsicHeight();

		outRect.top = dividerHeight;
	}

	@Override
	public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int dividerLeft = parent.getPaddingLeft();
		int dividerRight = parent.getWidth() - parent.getPaddingRight();

		int childCount = parent.getChildCount();
		// Stopping at childCount-1 skips the last visible child. With a child bottom of 100, a
		// bottom margin of 4 and a 2 px divider, the divider fills y 104 to 106.
		for (int i = 0; i < childCount-1; i++) {
			View child = parent.getChildAt(i);

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			int dividerTop = child.getBottom() + params.bottomMargin;
			int dividerBottom = dividerTop + divider.getIntrinsicHeight();

			divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
			divider.draw(c);
		}
	}

}
