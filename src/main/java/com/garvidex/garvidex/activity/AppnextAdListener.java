package com.garvidex.garvidex.activity;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;

import java.util.ArrayList;

/**
 * Receives the native ads of the free edition: the first one fills the banner, which is shown;
 * without ads the banner stays hidden.
 */
public final class AppnextAdListener implements AppnextAPI.AppnextAdListener {

    public final ActivityMain activity;

    public AppnextAdListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onAdsLoaded(ArrayList<AppnextAd> ads) {
        // The list is kept even when it is empty or the activity has stopped.
        activity.ads = ads;
        // A stopped activity gets no banner, so the banner stays hidden even when ads did arrive.
        if (ads.isEmpty() || activity.stopped) {
            activity.postUiUpdate(false);
            return;
        }
        activity.showAppnextAd(ads.get(0));
        activity.postUiUpdate(true);
    }

    @Override
    public void onError(String error) {
        activity.postUiUpdate(false);
    }
}
