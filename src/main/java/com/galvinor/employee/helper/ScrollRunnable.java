/*
 * Runs a smooth scroll of its owner listener's list back to the first position.
 */
package com.galvinor.employee.helper;

final class ScrollRunnable implements Runnable {
    private ScrollToTopListener owner;

    ScrollRunnable(ScrollToTopListener owner){
        this.owner = owner;
    }

    @Override
    public final void run(){
        this.owner.listView.smoothScrollToPosition(0);
    }
}
