// Stand-in for the Appnext ad SDK (ad service, not served here): there is no ad server, so every
// request for native ads ends in the listener's onError and no ad loads.
package com.appnext.appnextsdk.API;

import android.content.Context;

import java.util.ArrayList;

public class AppnextAPI {

    public interface AppnextAdListener {

        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }

    private AppnextAdListener listener;

    public AppnextAPI(Context context, String placementId) {
    }

    public void setAdListener(AppnextAdListener listener) {
        this.listener = listener;
    }

    public void loadAds(AppnextAdRequest request) {
        if (listener != null) {
            listener.onError("No ads");
        }
    }

    public void adClicked(AppnextAd ad) {
    }

    public void finish() {
        listener = null;
    }
}
