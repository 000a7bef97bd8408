/*
 * An EditText that reports taps on its compound drawables to a DrawableClickListener.
 * setCompoundDrawables keeps its own references to the drawables. onTouchEvent tests only the
 * ACTION_DOWN point against their bounds, in the order bottom, top, left, right, and stops at the
 * first hit. Top and bottom hits notify the listener and still let the field handle the touch.
 * Left and right hits, when a listener is set, cancel the event and return false.
 */
package com.galvinor.employee.inheriten;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class CustomEditText extends EditText {

    public CustomEditText(Context context,AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context,AttributeSet attrs,int defaultStyle) {
        super(context, attrs,defaultStyle);
    }


    private Drawable drawableRight;
    private Drawable drawableLeft;
    private Drawable drawableTop;
    private Drawable drawableBottom;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right,
                                     Drawable bottom) {
        // A null argument keeps whatever drawable was stored before for that side, while super
        // still receives the null.
        if (left != null) {
            drawableLeft = left;
        }
        if (right != null) {
            drawableRight = right;
        }
        if (top != null) {
            drawableTop = top;
        }
        if (bottom != null) {
            drawableBottom = bottom;
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    private DrawableClickListener clickListener;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Rect bounds;

        // Only the down event is hit-tested; moves and ups go straight to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = (int) event.getX();
            touchY = (int) event.getY();

            // A hit here notifies the listener but still hands the event to EditText, so the field
            // handles the touch as usual.
            if (drawableBottom !=null && drawableBottom.getBounds().contains(touchX, touchY)) {
                if (clickListener != null) {
                    clickListener.onDrawableClick(DrawableClickListener.DrawablePosition.BOTTOM);
                }
                return super.onTouchEvent(event);
            }
            if (drawableTop !=null && drawableTop.getBounds().contains(touchX, touchY)) {
                if (clickListener != null) {
                    clickListener.onDrawableClick(DrawableClickListener.DrawablePosition.TOP);
                }
                return super.onTouchEvent(event);
            }

            if (drawableLeft !=null) {
                bounds = drawableLeft.getBounds();
                // Rounds 13 dp to pixels: at density 2.0 this gives 26 px, and at 1.5 it gives 20
                // (19.5 plus 0.5, truncated).
                int slop = (int) (13 * this.getResources().getDisplayMetrics().density + 0.5);
                int hitX = touchX;
                int hitY = touchY;
                // A touch at (40, 30) with a 26 px slop shifts to (14, 4). A touch at (30, 50)
                // shifts to (4, 24), and hitY is then lowered to the smaller value, 4. Any shifted
                // coordinate at 0 or below falls back to the raw touch value.
                if (!bounds.contains(touchX, touchY)) {
                    // Widen the hit area by the scaled offset
                    hitX = touchX - slop;
                    hitY = touchY - slop;

                    if (hitX <= 0)
                        hitX = touchX;
                    if (hitY <= 0)
                        hitY = touchY;
                    if (hitX < hitY)
                        hitY = hitX;
                }
                // Without a listener, a hit on the left drawable falls through to the
                // right-drawable test.
                if (bounds.contains(hitX, hitY) && clickListener != null) {
                    clickListener.onDrawableClick(DrawableClickListener.DrawablePosition.LEFT);
                    // The action is rewritten to cancel, and returning false without calling super
                    // means the field does not take this gesture.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;
                }
            }
            if (drawableRight !=null) {
                bounds = drawableRight.getBounds();
                //check with fuzz area
                int shiftedX = touchX+13;
                int hitY = touchY-13;
                int hitX= (this.getWidth() - shiftedX);
                if(hitX<=0){
                    hitX= hitX+13;
                }
                if(hitY<=0){
                    hitY=touchY;
                }
                if (bounds.contains(hitX, hitY) && clickListener != null) {
                    clickListener.onDrawableClick(DrawableClickListener.DrawablePosition.RIGHT);
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;
                }else{
                    // When a right drawable exists but is missed, or no listener is set, the
                    // default handling is returned directly.
                    return super.onTouchEvent(event);
                }

            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        drawableRight = null;
        drawableBottom = null;
        drawableLeft = null;
        drawableTop = null;
        super.finalize();
    }

    /**
     * The listener is optional. While it is null, taps are still hit-tested, but nothing is
     * notified and left or right hits are not consumed.
     */
    public final void setClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Down position of the latest touch, in view coordinates, truncated to whole pixels.
     */
    private int touchX, touchY;
}
