// Stand-in for com.github.akashandroid90.imageletter.MaterialLetterIcon: an image view that, while it holds no picture, draws the first letter of its android:text in a coloured circle.
package com.github.akashandroid90.imageletter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws, only while no drawable is set, the uppercased first character of android:text in white,
 * centred in a grey circle whose radius is half the smaller side; this stub's colours are fixed.
 */
public class MaterialLetterIcon extends ImageView {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String letter = "";

    public MaterialLetterIcon(Context context) {
        this(context, null);
    }

    public MaterialLetterIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialLetterIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        CharSequence text = a.getText(0);
        a.recycle();
        if (text != null && text.length() > 0) {
            letter = text.subSequence(0, 1).toString().toUpperCase();
        }
        circlePaint.setColor(Color.parseColor("#9E9E9E"));
        letterPaint.setColor(Color.WHITE);
        letterPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() != null) {
            super.onDraw(canvas);
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        letterPaint.setTextSize(radius);
        Paint.FontMetrics metrics = letterPaint.getFontMetrics();
        canvas.drawText(letter, cx, cy - (metrics.ascent + metrics.descent) / 2f, letterPaint);
    }
}
