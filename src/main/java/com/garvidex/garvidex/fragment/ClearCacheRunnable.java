/*
 * Wraps a ClearCacheTask as a Runnable so it can be queued; run hands the task to the static
 * ClearCacheHelper.clearCache.
 */
package com.garvidex.garvidex.fragment;

public final class ClearCacheRunnable implements Runnable {
    public final ProfileListFragment.ProfileListActions.ClearCacheTask task;

    public ClearCacheRunnable(ProfileListFragment.ProfileListActions.ClearCacheTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        ProfileListFragment.ProfileListActions.ClearCacheHelper.clearCache(task);
    }
}
