package com.alsalix.listener;

/**
 * Callback that receives a changed count.
 */
public interface PositionListener {
    void onPositionChanged(int count);
}
