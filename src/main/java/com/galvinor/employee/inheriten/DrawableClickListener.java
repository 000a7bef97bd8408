/*
 * Callback naming which side's compound drawable was tapped, as a DrawablePosition value.
 */
package com.galvinor.employee.inheriten;

public interface DrawableClickListener {
    void onDrawableClick(DrawablePosition target);

    public enum DrawablePosition {
        TOP, BOTTOM, LEFT, RIGHT;

        public static DrawablePosition[] getAllPositions() {
            return values().clone();
        }
    }
}
