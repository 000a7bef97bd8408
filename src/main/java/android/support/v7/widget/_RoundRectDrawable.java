package android.support.v7.widget;

import android.content.res.ColorStateList;

/**
 * Card background of one solid colour with the card's corner radius. It lives in this package so
 * it can reuse the card view's own package-private rounded-rectangle drawable.
 */
public final class _RoundRectDrawable extends RoundRectDrawable {

    public _RoundRectDrawable(int color, float radius) {
        super(ColorStateList.valueOf(color), radius);
    }
}
