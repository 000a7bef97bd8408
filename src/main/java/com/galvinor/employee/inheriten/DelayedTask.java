/*
 * Runnable posted by PostRunnable; when it runs, it calls the owning DelayedRunner's onReset with
 * its resetRunnable.
 */
package com.galvinor.employee.inheriten;

final class DelayedTask implements Runnable {

    private PostRunnable outer;

    DelayedTask(PostRunnable outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.runner.onReset(outer.runner.resetRunnable);
    }

}
