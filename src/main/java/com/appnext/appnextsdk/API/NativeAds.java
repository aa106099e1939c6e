package com.appnext.appnextsdk.API;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NativeAds extends AppnextAPI {
    private Context context;

    public NativeAds(Context context, String tid){
        super(context,tid);
        this.context = context;
    }

    /**
     * This method will fire a video watched impression to the relevant app install.
     */
    public void videoWatched(AppnextAd ad) {
        WebView webview = new WebView(this.context);
        webview.getSettings().setJavaScriptEnabled(true);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url == null) return false;

                // Play Store web links are rewritten to the market scheme, so the store check
                // below also swallows them instead of loading the store page in this view.
                if (url.startsWith("https://play.google.com/store/apps/")) {
                    url = url.replace("https://play.google.com/store/apps/", "market://");
                }

                // store and intent links are swallowed, everything else is followed in this view
                if (!url.startsWith("market://") && !url.startsWith("intent://")) {
                    view.loadUrl(url);
                }
                // Returning true always keeps navigation inside this hidden view; no external app
                // or browser is opened.
                return true;
            }
        });

        // The view is never attached to a layout; loading the URL fires the impression.
        webview.loadUrl(ad.getAppURL()+"&device="+getDevice()+ "&ox=0");
    }
}
