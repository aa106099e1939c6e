package com.garvidex.garvidex.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.AppUtils;

/**
 * Questa classe viene invocata all'avvio dell'activity relativa all'impostazione del widget.
 * In questa classe viene letto il dato che identifica il widget e tale valore viene restituito
 * come risultato. Subito dopo non viene far altro che chiudere.
 */
public class ActivityWidgetRoundSettings extends AppCompatActivity {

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

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // Finishes at once after setting the result; this screen shows no UI of its own.
        super.onCreate(savedInstanceState);

         /*=========================================
         =                CHECK FREE               =
         =========================================*/
        //Controllo versione app.
        if(AppUtils.isFreeVersionLimited(this)) {
            Toast.makeText(this, this.getText(R.string.string_dialog_freeVersion_summary), Toast.LENGTH_LONG).show();
            // RESULT_CANCELED makes the widget host discard the widget being added.
            setResult(RESULT_CANCELED);
            finish();
        }

        // Creare l'intent che ridà il resultato di questa activity
        Intent resultValue = new Intent();

        int mWidgetId = getWidgetId(getIntent());

        // The host expects the same widget id back with RESULT_OK before it keeps the widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

}
