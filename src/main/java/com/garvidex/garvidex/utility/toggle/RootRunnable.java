package com.garvidex.garvidex.utility.toggle;

/**
 * Lets start run the executor's command batch on its own thread.
 */
public final class RootRunnable implements Runnable {
    public final RootExecutorBase executor;

    public RootRunnable(RootExecutorBase executor) {
        this.executor = executor;
    }

    @Override
    public final void run() {
        executor.execute();
    }
}
