/*
 * Base for objects that clear a pending flag: scheduleReset passes resetRunnable to the
 * overridable onReset hook, and PostRunnable and DelayedTask reach the same hook after a 500 ms
 * delay.
 */
package com.galvinor.employee.inheriten;

import android.os.Handler;

public class DelayedRunner {

    private boolean pending;

    private final Runnable reloadRunnable = new PostRunnable(this);

    protected DelayedRunner(){}

    final Runnable resetRunnable = new Runnable() { 
        @Override
        public void run() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 500);
        }
    };

    public final void scheduleReset() {
        onReset(resetRunnable);
    }

    protected void onReset(final Runnable reset) {
        pending = false;
    }

}
