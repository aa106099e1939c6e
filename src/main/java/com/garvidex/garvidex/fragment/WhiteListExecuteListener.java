/*
 * Bridges the authorization dialog's execute callback to the white-list actions object: each
 * execute call is passed straight on to whiteListProfile.execute.
 */
package com.garvidex.garvidex.fragment;

import com.garvidex.garvidex.customView.AuthorizationDialog;

public final class WhiteListExecuteListener implements AuthorizationDialog.ExecuteCallback {
    public final FragmWhiteListProf.WhiteListActions whiteListProfile;

    public WhiteListExecuteListener(FragmWhiteListProf.WhiteListActions whiteListProfile) {
        this.whiteListProfile = whiteListProfile;
    }

    @Override
    public final void execute() {
        whiteListProfile.execute();
    }
}
