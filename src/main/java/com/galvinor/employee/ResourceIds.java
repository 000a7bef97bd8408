/*
 * Styleable attribute arrays: an empty array and the TimelineRow attribute set.
 */
package com.galvinor.employee;

public final class ResourceIds {
    public static final class Styleable {
        public static final int[] empty = new int[0];
        public static final int[] attributes = R.styleable.TimelineRow;
    }

}
