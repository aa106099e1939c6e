// Stand-in for the Appnext ad SDK (ad service, not served here): one native ad as the listener
// receives it. The stand-in never delivers one.
package com.appnext.appnextsdk.API;

public class AppnextAd {

    private String imageURL;
    private String adTitle;
    private String storeDownloads;
    private String adDescription;
    private String storeRating;

    public String getImageURL() {
        return imageURL;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getStoreDownloads() {
        return storeDownloads;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public String getStoreRating() {
        return storeRating;
    }
}
