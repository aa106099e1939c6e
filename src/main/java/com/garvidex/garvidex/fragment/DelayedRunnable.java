/*
 * Runnable wrapper that calls perform on the held DeleteProfileTask when run, so the deletion can
 * be queued for later.
 */
package com.garvidex.garvidex.fragment;

public final class DelayedRunnable implements Runnable {
    public final ProfileListFragment.ProfileListActions.

    DeleteProfileTask task;

    public DelayedRunnable(ProfileListFragment.ProfileListActions.DeleteProfileTask task){
        this.task = task;
    }
    @Override
    public final void run() {
        task.perform();
    }}
