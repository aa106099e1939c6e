/*
 * Holds the activity and one ad, and on click reports that exact ad to the activity's appnextApi
 * through adClicked.
 */
package com.garvidex.garvidex.activity;

import android.view.View;

import com.appnext.appnextsdk.API.AppnextAd;

/**
 * A tap on the ad banner opens the ad.
 */
public final class BannerClickListener implements View.OnClickListener {

    public final ActivityMain activity;
    public final AppnextAd ad;

    public BannerClickListener(ActivityMain activity, AppnextAd ad) {
        this.activity = activity;
        this.ad = ad;
    }

    @Override
    public void onClick(View view) {
        activity.appnextApi.adClicked(ad);
    }
}
