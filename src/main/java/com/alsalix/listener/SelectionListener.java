/*
 * Callback interface that hands one chosen item to its implementer.
 */
package com.alsalix.listener;

public interface SelectionListener {
    void onSelected(android.support.a.a_2.ImageFolder item);
}
