/*
 * Smoothly scrolls the activity's list back to row 0 when run from the list's message queue.
 */
package com.galvinor.employee.list;

final class ActivityScrollToTopRunnable implements Runnable {

    private ActivityScrollToTopListener listener;

    ActivityScrollToTopRunnable(ActivityScrollToTopListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.listView.smoothScrollToPosition(0);
    }
}
