/*
 * A preference row with a checkbox whose summary, in English, German or Italian, states a call
 * count and a minutes range read from AppSettings, and whose checked state mirrors
 * AppSettings.isEnabled(). Tapping the row reloads AppSettings and inflates a layout with two
 * number pickers seeded from the stored count and range index. The layout, the pickers and the
 * listener objects are then passed to an af instance. AppSettings is loaded in the constructor
 * because onBindView reads it without loading.
 */
package com.garvidex.garvidex.CustomView;

import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.support.v7.a.af;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garvidex.garvidex.ClassiDiUtilita.ColorUtils;
import com.garvidex.garvidex.preferences.AppSettings;
import com.garvidex.garvidex.premium.R;

import java.util.Locale;

public class CustomCheckBox extends CheckBoxPreference {

    Context context;
    TextView summaryView;
    CheckBox checkBox;

    /**
     * One listener instance is created per preference and attached again to each newly bound
     * checkbox, so checkbox taps are handled apart from row taps in onClick.
     */
    private View.OnClickListener clickListener = new CheckBoxClickListener(this);

    public CustomCheckBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        AppSettings.load(context);
    }


    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);

        // The summary view may be missing and is null-checked below. The checkbox is used without
        // a check, so the row layout must contain android.R.id.checkbox.
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);

        checkBox.setOnClickListener(clickListener);

        // Inizializzo il summary
        final String lang = Locale.getDefault().getLanguage();
        // Only "en", "de" and "it" set a summary. Any other language leaves the summary text the
        // view already has.
        switch (lang) {
            case "en":
                if (summaryView != null)
                    summaryView.setText(String.format("Repeated calls, %d in %d minutes from the same number will ring",
                            AppSettings.getCallCount(), AppSettings.getRangeMinutes()));
                break;

            case "de":
                if (summaryView != null)
                    summaryView.setText(String.format("Wiederholte Anrufe, %d in %d Minuten von der selben Nummer sollen klingeln",
                            AppSettings.getCallCount(), AppSettings.getRangeMinutes()));
                break;

            case "it":
                if (summaryView != null)
                    summaryView.setText(String.format("Le chiamate ricevute per %d volte in %d minuti dallo stesso numero, squilleranno",
                            AppSettings.getCallCount(), AppSettings.getRangeMinutes()));
                break;
        }


        // inizializza il valore di CheckBox
        checkBox.setChecked(AppSettings.isEnabled());

    }

    @Override
    protected void onClick() {
        // Inizializzo AppSettings
        AppSettings.load(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.opzioni_chiamate_emergenza, null, false);
        NumberPicker pikNumeroChiamate = (NumberPicker) dialogView.findViewById(R.id.pik_Numero_Chiamate);
        NumberPicker pikRangeMinuti = (NumberPicker) dialogView.findViewById(R.id.pik_Range_Minuti);

        // The call count can range from 2 to 5.
        pikNumeroChiamate.setMinValue(2);
        pikNumeroChiamate.setMaxValue(5);

        // The range picker stores an index from 0 to 6 that is shown through the labels below. For
        // example, index 3 displays "10". This is why it is seeded from getRangeIndex rather than
        // getRangeMinutes.
        pikRangeMinuti.setMinValue(0);
        pikRangeMinuti.setMaxValue(6);

        pikRangeMinuti.setDisplayedValues(new String[]{"2", "3", "5", "10", "15", "20", "30"});

        pikNumeroChiamate.setValue(AppSettings.getCallCount());
        pikRangeMinuti.setValue(AppSettings.getRangeIndex());

        af builder;
        // Color based on API
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new af(context, R.style.AlertDialog);
            ((TextView) dialogView.findViewById(R.id.lbl_Chiamate)).setTextColor(ColorUtils.getColor(R.color.bianco, context));
            ((TextView) dialogView.findViewById(R.id.lbl_Miniûti)).setTextColor(ColorUtils.getColor(R.color.bianco, context));
        } else {
            builder = new af(context, android.R.style.Theme_Holo_Light_Dialog);
        }

        // ConfirmListener receives both pickers along with this preference, and CancelListener
        // receives only this preference.
        builder.b(dialogView)
                .c(R.drawable.ic_chiamate)
                .a(context.getString(R.string.string_lbl_Chiamate_Emergenza))
                .a("Ok", new ConfirmListener(this, pikNumeroChiamate, pikRangeMinuti))
                .b("Cancel", new CancelListener(this)).c();
    }

    /**
     * Left empty so the base class does not apply a persisted checked value. The checked state
     * comes only from AppSettings in onBindView.
     */
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // Intenzionalmente vuoto
    }
}
