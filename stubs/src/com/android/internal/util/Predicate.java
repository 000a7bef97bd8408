// Stand-in for the platform's hidden com.android.internal.util.Predicate, which ACRA 4.9.2 filters
// log lines with; newer platforms (and Robolectric's SDK 35) no longer ship it.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
