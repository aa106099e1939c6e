/*
 * When clicked, calls the static FragmWhiteListProf.openOrderMenu with the captured instance and
 * the clicked view.
 */
package com.garvidex.garvidex.fragment;

import android.view.View;

public final class WhiteListClickListener implements View.OnClickListener {

    public final FragmWhiteListProf whiteListProf;

    public WhiteListClickListener(FragmWhiteListProf whiteListProf) {
        this.whiteListProf = whiteListProf;
    }

    @Override
    public final void onClick(View view) {
        FragmWhiteListProf.openOrderMenu(this.whiteListProf, view);
    }
}
