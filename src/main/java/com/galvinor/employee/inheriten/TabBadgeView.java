/*
 * Badge text view that wraps an anchor view so the badge can float over one of its corners. The
 * constructor re-parents the anchor into a new FrameLayout and adds the badge there, hidden.
 * show() later gives the badge a rounded background and gravity and makes it visible; hide() hides
 * it again. isShown reports the badge's own flag that these two calls keep. With a null anchor,
 * nothing is re-parented and the badge is shown at once.
 */
package com.galvinor.employee.inheriten;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TabWidget;

public final class TabBadgeView extends AppCompatTextView {

	private static final int 	defaultColor 			= Color.parseColor("#CCFF0000");
	private static Animation 	fadeIn, fadeOut;

	private Context	context;

	private View    anchor;		// View anchor
	/**
	 * Position codes read by applyPosition: 1 top left, 2 top right, 3 bottom left, 4 bottom
	 * right, 5 center. Any other code leaves wrap-content params with no gravity.
	 */
	private int     position; 	// View Position
	private int     margin;   	// Space between edge
	private int     verticalMargin;
	private int     color;
	private int     tabIndex;
	private ShapeDrawable background;

	// Flag indicate view has been shown
	private boolean visible;

	public TabBadgeView(Context context, View anchor) {
		this(context, null, android.R.attr.textViewStyle, anchor, 0);
	}

	private TabBadgeView(Context	context,
						 AttributeSet	attrs, 		// Attribute set
						 int 			defStyle,
						 View			anchor,		// View anchor
						 int 			tabIndex) {       // Tab index(if is a tabwidget)

		super(context, null, android.R.attr.textViewStyle);
		this.context	= context;
		this.anchor 	= anchor;
		// With an index of 0, a TabWidget anchor resolves to its first tab.
		this.tabIndex 	= 0;
		this.position 	= 2;
		// At density 2.0, dpToPx(5) gives 10 px, used for both margins and the side padding.
		this.margin 	= dpToPx(5);
		this.verticalMargin = margin;
		this.color 		= defaultColor;
		this.setTypeface(Typeface.DEFAULT_BOLD);
		this.setPadding(dpToPx(5), 0, dpToPx(5), 0);
		this.setTextColor(Color.WHITE);
		fadeIn  = new AlphaAnimation(0, 1);			// Fade In Animation
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(200);

		fadeOut = new AlphaAnimation(1, 0);			// Fade Out Animation
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(200);

		// Initially Hide
		visible = false;



		if (this.anchor!= null) {

			// Create container that will hold indicator and anchor as sibling.
			View targetView = this.anchor;
			ViewGroup.LayoutParams params = targetView.getLayoutParams();
			ViewParent parent = targetView.getParent();
			FrameLayout container = new FrameLayout(this.context);

			// An ordinary anchor's parent must be a ViewGroup. The container takes the anchor's
			// slot and layout params at the same index, so siblings keep their order. The anchor
			// then goes inside the container, and the badge is added after it so FrameLayout draws
			// the badge on top.
			if (!(targetView instanceof TabWidget)) {

				// Get current anchor index
				int anchorIndex = 0;
				ViewGroup group = (ViewGroup) parent;
				anchorIndex 	= group.indexOfChild(targetView);

				// Remove anchor from Parent
				group.removeView(targetView);

				// Place container into parent
				group.addView(container, anchorIndex, params);

				// Put anchor back inside the container
				container.addView(targetView);

				this.setVisibility(GONE);
				container.addView(this);
				group.invalidate();

			} else {

				// Getting anchor
				this.anchor = ((TabWidget)targetView).getChildTabViewAt(this.tabIndex);
				ViewGroup group 			= (ViewGroup)this.anchor;
				ViewGroup.LayoutParams containerParams= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

				// Place Container in View Group
				group.addView(container, containerParams);

				// Add Indicator
				this.setVisibility(GONE);
				container.addView(this);

			}

		} else
			this.show(false, null);

	}

	public final void show() { show(false, null); }

	private void show(boolean animate, Animation animation) {

		// A background that is already set is kept; the rounded drawable is created once and then
		// reused.
		if (getBackground() == null) {
			if (background == null)
				background = createBackground();
			setBackgroundDrawable(background);
		}
		// Layout params are replaced on every show, so gravity and margins follow the current
		// position and margin fields.
		applyPosition();

		this.setVisibility(VISIBLE);

		visible = true;
	}

	private ShapeDrawable createBackground() {

		// The eight radii are x and y pairs for the four corners, all 8 dp, so at density 2.0
		// every corner has a 16 px radius.
		final float	rad = dpToPx(8);

		float[]		radii 	= new float[]{rad, rad, rad, rad, rad, rad, rad, rad};
		RoundRectShape		roundRect	= new RoundRectShape(radii, null, null);
		ShapeDrawable		bgDrawable 	= new ShapeDrawable(roundRect);
		bgDrawable.getPaint().setColor(color);

		return bgDrawable;

	}

	@SuppressLint("RtlHardcoded")
	private void applyPosition() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		switch (position) {
			case 1:	// Top Left
				params.gravity = Gravity.TOP 	| Gravity.LEFT;
				params.setMargins(margin, verticalMargin, 0, 0);
				break;

			case 2:	// Top Right
				params.gravity = Gravity.TOP | Gravity.RIGHT;
				params.setMargins(0, verticalMargin, margin, 0);
				break;

			case 3: // Bottom Left
				params.gravity = Gravity.BOTTOM | Gravity.LEFT;
				params.setMargins(margin, 0, 0, verticalMargin);
				break;

			case 4: // Bottom Right
				params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				params.setMargins(0, 0, margin, verticalMargin);
				break;

			case 5: // Center
				params.gravity = Gravity.CENTER;
				params.setMargins(0, 0, 0, 0);
				break;
		}

		this.setLayoutParams(params);
	}

	@Override
	public final boolean isShown() {
		return visible;
	}

	/**
	 * The new color goes into a fresh cached drawable; show() installs that drawable only when the
	 * view has no background yet.
	 */
	public final void setBadgeColor(int color) {
		this.color = color;
		this.background = createBackground();
	}

	/**
	 * applyDimension returns float pixels and the cast truncates them, so 5 dp at density 1.5 is 7
	 * px.
	 */
	private int dpToPx(int dp) {
		int 		pixel 		= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
		return pixel;
	}

	public final void hide() {
		this.setVisibility(View.GONE);
		visible = false;
	}

}
