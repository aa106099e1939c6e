/*
 * Shows a screen with a disable button and a cancel button, each handled by a listener built with
 * this activity. AppSettings is initialised with the application context before the buttons are
 * wired.
 */
package com.garvidex.garvidex;

import android.os.Bundle;
import android.view.View;

import com.garvidex.garvidex.settings.AppSettings;
import com.garvidex.garvidex.premium.R;

public class ActivityDisabilitaEventi extends android.support.v7.a.ag {

    private View.OnClickListener cancelClickListener = new DisableEventsCancelClickListener(this);
    private View.OnClickListener disableClickListener = new DisableEventsClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disabilita_evento);
        // Touches outside the window do not finish the activity, so only the two buttons close it.
        setFinishOnTouchOutside(false);
        AppSettings.init(getApplicationContext());


        findViewById(R.id.actDisEven_BtDisabilita).setOnClickListener(disableClickListener);
        findViewById(R.id.actDisEven_BtCancel).setOnClickListener(cancelClickListener);


    }


}
