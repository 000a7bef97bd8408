/*
 * Task that smoothly scrolls the activity's list back to its first row, reached through the
 * listener that posted it.
 */
package com.galvinor.employee.list;

final class MoveToTopRunnable implements Runnable {
    private MoveToTopListener listener;

    MoveToTopRunnable(MoveToTopListener listener) {
        this.listener = listener;
    }

    public final void run() {
        this.listener.activity.listView.smoothScrollToPosition(0);
    }
}
