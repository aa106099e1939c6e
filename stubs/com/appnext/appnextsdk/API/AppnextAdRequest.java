// Stand-in for the Appnext ad SDK (ad service, not served here): how many native ads to ask for.
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {

    private int count = 1;

    public AppnextAdRequest setCount(int count) {
        this.count = count;
        return this;
    }
}
