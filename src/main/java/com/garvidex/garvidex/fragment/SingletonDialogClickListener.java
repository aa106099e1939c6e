/*
 * Stateless dialog click listener shared through INSTANCE; it forwards the dialog and button index
 * to the static FragmWhiteListProf.onDialogButtonClick.
 */
package com.garvidex.garvidex.fragment;

import android.content.DialogInterface;

public final class SingletonDialogClickListener implements DialogInterface.OnClickListener {

    public static final SingletonDialogClickListener INSTANCE = new SingletonDialogClickListener();

    /**
     * Private, so INSTANCE stays the only object.
     */
    private SingletonDialogClickListener() { }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FragmWhiteListProf.onDialogButtonClick(dialog, which);
    }
}
