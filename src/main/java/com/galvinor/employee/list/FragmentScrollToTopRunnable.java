package com.galvinor.employee.list;

/**
 * Scrolls the fragment's list to the top smoothly.
 */
final class FragmentScrollToTopRunnable implements Runnable {

    private FragmentScrollToTopListener listener;

    FragmentScrollToTopRunnable(FragmentScrollToTopListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.listView.smoothScrollToPosition(0);
    }
}
