/*
 * Runnable adapter that calls runTask() on the wrapped MediaPlayerHelper.TaskCallback each time it
 * is run.
 */
package com.garvidex.garvidex.utility;

public final class TaskRunnable implements Runnable {
    public final MediaPlayerHelper.TaskCallback task;

    public TaskRunnable(MediaPlayerHelper.TaskCallback task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.runTask();
    }
}
