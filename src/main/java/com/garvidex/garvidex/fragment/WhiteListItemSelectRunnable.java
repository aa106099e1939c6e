/*
 * Holds an ItemSelectionHandler, a package name and an AdapterView so selectPackage can run with
 * them once the Runnable is posted.
 */
package com.garvidex.garvidex.fragment;

import android.widget.AdapterView;

public final class WhiteListItemSelectRunnable implements Runnable {

    public final FragmWhiteListProf.ItemSelectionHandler whiteListProf;
    public final String packageName;
    public final AdapterView adapterView;

    public WhiteListItemSelectRunnable(FragmWhiteListProf.ItemSelectionHandler whiteListProf, String packageName, AdapterView adapterView) {
        this.whiteListProf = whiteListProf;
        this.packageName = packageName;
        this.adapterView = adapterView;
    }

    @Override
    public final void run() {
        // Only references are held, so the AdapterView is read as it is at run time, not at
        // construction.
        this.whiteListProf.selectPackage(this.packageName, this.adapterView);
    }
}
