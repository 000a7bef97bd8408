package com.alsalix.listener;

/**
 * Callback that receives the position of a tapped item.
 */
public interface PositionListener {
    void onPositionChanged(int position);
}
