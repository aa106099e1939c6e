/*
 * Configuration screen for a WidgetProvider instance: the user picks one of five images, and that
 * choice sets the icon and label the instance shows. The result starts as canceled, so leaving
 * without a choice cancels. A choice is stored in the widgetGarvidex preferences under the widget
 * id, drawn at once through WidgetProvider.updateWidget, and returned as RESULT_OK with that id
 * before the activity finishes.
 */
package com.garvidex.garvidex.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.premium.R;

public class WidgetSettings extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_settings);

        // Set before any choice so that backing out returns RESULT_CANCELED, which tells the
        // widget host to drop the new instance.
        setResult(RESULT_CANCELED);

        // One listener serves all five options, and each click is forwarded to onOptionClicked.
        final View.OnClickListener mClickListener = new WidgetSettingsClickListener(this);

        findViewById(R.id.image_5).setOnClickListener(mClickListener);
        findViewById(R.id.image_15).setOnClickListener(mClickListener);
        findViewById(R.id.image_30).setOnClickListener(mClickListener);
        findViewById(R.id.image_infinite).setOnClickListener(mClickListener);
        findViewById(R.id.image_stop_service).setOnClickListener(mClickListener);
    }

    /**
     * Returns 0 when the launching intent has no extras or no widget id.
     */
    private int getWidgetId (Intent intent){
        //Ottenere il bundle che incapsula l'intent
        Bundle extras = intent.getExtras();
        int mWidgetId =0;
        if (extras != null) {
            mWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }
        return mWidgetId;
    }

    private void applySelection(View view){
        // Lettura della scelta fatta nella configurazione
        // Prendere l'id view che è stato premuto per identificare l'immagine

        int idImage = 0;
        String textToWidget = null;

        // A view id outside the five cases leaves idImage at 0 and textToWidget at null, and these
        // are still stored and drawn.
        switch (view.getId()){
            case R.id.image_5:
                idImage = R.mipmap.ic_5;
                textToWidget = "+5 " + getString(R.string.string_range_sms);
                break;
            case R.id.image_15:
                textToWidget = "+15 " + getString(R.string.string_range_sms);
                idImage = R.mipmap.ic_15;
            break;
            case R.id.image_30:
                textToWidget = "+30 " + getString(R.string.string_range_sms);
                idImage = R.mipmap.ic_30;
            break;
            case R.id.image_infinite:
                textToWidget = getString(R.string.string_shortcut_long_infinito);
                idImage = R.mipmap.ic_infinite;
            break;
            case R.id.image_stop_service:
                textToWidget = getString(R.string.string_shortcut_stop_service_long);
                idImage = R.mipmap.ic_stop_service;
            break;
        }

        //Archivio nella memoria che identifica di quale immagine è l'id
        //l'id dell'immagine che riguarda il widget
        this.getSharedPreferences("widgetGarvidex", Context.MODE_PRIVATE).edit().putInt("widget/"+String.valueOf(getWidgetId(getIntent())),
                idImage).apply();
        // With the putInt above, stores the choice under widget/<id> and widgetTime/<id>;
        // WidgetProvider.updateWidgets reads them back, defaulting to 0 and "0", and its onDeleted
        // removes them. When no widget id is found the keys use 0.
        this.getSharedPreferences("widgetGarvidex", Context.MODE_PRIVATE).edit().putString("widgetTime/"+String.valueOf(getWidgetId(getIntent())),
                textToWidget).apply();

        //Aggiornare il widget che è stato cliccato, mettendo l'id del widget
        RemoteViews remoteViews = new RemoteViews(this.getBaseContext().getPackageName(), R.layout.widget_layout);
        remoteViews.setImageViewResource(R.id.widget_image, idImage);
        remoteViews.setTextViewText(R.id.widget_text, textToWidget);
        // Draws the choice at once instead of waiting for the next onUpdate, and updateWidget also
        // binds the click broadcast for this id.
        WidgetProvider.updateWidget(this.getBaseContext(), remoteViews, getWidgetId(getIntent()));

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId(getIntent()));
        // Returning the id with RESULT_OK confirms the placement to the widget host.
        setResult(RESULT_OK, resultValue);
        finish();
    }

    public void onOptionClicked (View v){
        applySelection(v);
    }
}
