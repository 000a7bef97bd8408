/*
 * Runnable that, when run, posts a DelayedTask 500 ms later through a Handler bound to the current
 * thread's Looper.
 */
package com.galvinor.employee.inheriten;

import android.os.Handler;

final class PostRunnable implements Runnable {
    final DelayedRunner runner;

    PostRunnable(DelayedRunner runner){
        this.runner = runner;
    }

    @Override
    public final void run() {
        new Handler().postDelayed(new DelayedTask(this), 500);
    }
}
