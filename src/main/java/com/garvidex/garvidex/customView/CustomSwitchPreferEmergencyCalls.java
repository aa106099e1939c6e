/*
 * A settings switch for emergency calls whose row shows a saved call count and minute window, and
 * whose click opens a dialog to edit them. onBindViewHolder keeps the row's summary and switch
 * views and wires the switch's click listener. That listener blocks enabling in the limited free
 * version and otherwise passes the switch state to the preference. Clicking the row builds a
 * dialog with two pickers seeded from AppPreferences, and its Ok button goes to
 * saveEmergencySettings, which stores the values and rewrites the summary.
 */
package com.garvidex.garvidex.customView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garvidex.garvidex.fragment.SettingsPreferenceFragment;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.TextFormatter;

/**
 * Switch preference for emergency (repeated) calls. The row shows the saved count and minutes, and
 * the dialog from onClick() edits them.
 */
public class CustomSwitchPreferEmergencyCalls extends SwitchPreferenceCompat {

    private final Context context;
    /**
     * Set on each bind and null before the first one, so code outside binding checks it before
     * use.
     */
    private TextView summaryView;
    private SwitchCompat switchView;
    /**
     * Fragment whose requirements are checked when the switch is turned on; it is null until
     * setChangeListener is called, and while null that check is skipped.
     */
    private SettingsPreferenceFragment options;


    public CustomSwitchPreferEmergencyCalls(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Left empty so the switch state comes from AppPreferences in onBindViewHolder, not from the
     * preference's own persisted value.
     */
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {

    }


    @Override
    @SuppressLint("DefaultLocale")
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(R.id.custom_switch_preference_title);
        summaryView = (TextView) holder.findViewById(R.id.custom_switch_preference_summary);

        switchView = (SwitchCompat) holder.findViewById(R.id.custom_switch_preference_switch);
        switchView.setOnClickListener(switchClickListener);


        if (summaryView != null) {
            // The format receives the call count (A09) and then the minute window (A10), for
            // example 3 and 10.
            summaryView.setText(String.format(context.getString(R.string.string_custom_check_box), AppPreferences.getOptionA09(getContext()), AppPreferences.getOptionA10(getContext())));
        }

        if (title != null) {
            title.setText(context.getString(R.string.string_lbl_Chiamate_Emergenza));
        }

        // In the limited free version the switch is always shown off, whatever X50 holds.
        if (AppUtils.isFreeVersionLimited(context)) {
            switchView.setChecked(false);
        } else {
            switchView.setChecked(AppPreferences.isOptionX50(getContext()));
        }
    }

    // setting switch status according to whether it's checked or not
    private final View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // CompoundButton toggles its state before running the click listener, so isChecked
            // here is the state the user just chose.
            if (switchView.isChecked()) {
                if (AppUtils.isFreeVersionLimited(context)) {

                    NotificationHelper.showPremiumInfoDialog(getContext(),
                            getContext().getString(R.string.string_attenzione),
                            getContext().getString(R.string.string_dialog_freeVersion_summary),
                            AppUtils.getDrawableCompat(R.drawable.ic_attenzione, getContext()));

                    // Both are cleared: setChecked stores off for the preference, while the view
                    // call undoes the toggle the user just made.
                    setChecked(false);
                    switchView.setChecked(false);
                }
            }

            // Passes the final switch state to setChecked. When enabling, the options requirements
            // are then checked if permission checks are needed.
            setChecked(switchView.isChecked());
            if (switchView.isChecked()) {
                if (AppUtils.isMarshmallowOrLater() && options != null) {
                    if (!options.areRequirementsMet())
                        return;
                }
            }
        }
    };

    final void saveEmergencySettings(NumberPicker numberPicker, NumberPicker rangePicker, DialogInterface dialog, int which){
        AppPreferences.setOptionA09(numberPicker.getValue(),getContext());
        // A10 stores the minutes shown at the chosen index, not the index itself: index 3 reads
        // "10" from the displayed values and saves 10.
        AppPreferences.setOptionA10(Integer.parseInt(rangePicker.getDisplayedValues()[rangePicker.getValue()]), getContext());

        // The index itself is kept in A16 because onClick restores the picker by position, not by
        // minutes.
        AppPreferences.setOptionA16(rangePicker.getValue(), getContext());

        if (summaryView != null)
            summaryView.setText(String.format(context.getString(R.string.string_custom_check_box), AppPreferences.getOptionA09(getContext()), AppPreferences.getOptionA10(getContext())));

    }

    /**
     * Called by the settings fragment so the click listener can reach its requirements check.
     */
    public void setChangeListener(SettingsPreferenceFragment options) {
        this.options = options;
    }


    @Override
    protected void onClick() {
        // Inflate the layout to be shown inside the dialog
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = layoutInflater.inflate(R.layout.opzioni_chiamate_emergenza, null, false);
        final NumberPicker numPik_Numero_Chiamate = (NumberPicker) dialogLayout.findViewById(R.id.pik_Numero_Chiamate);
        final NumberPicker numPik_minuti_Chiamate = (NumberPicker) dialogLayout.findViewById(R.id.pik_Range_Minuti);

        // Set up the spinner for number of call
        numPik_Numero_Chiamate.setMinValue(2);
        numPik_Numero_Chiamate.setMaxValue(5);

        // Set up the spinner for range of minutes
        numPik_minuti_Chiamate.setMinValue(0);
        // Indices 0 to 6 match the seven labels set below; the displayed array must have at least
        // max - min + 1 entries.
        numPik_minuti_Chiamate.setMaxValue(6);
        String valori[] = {"2", "3", "5", "10", "15", "20", "30"};
        numPik_minuti_Chiamate.setDisplayedValues(valori);

        // set previous saved values
        numPik_Numero_Chiamate.setValue(AppPreferences.getOptionA09(getContext()));
        // The minute picker is restored from the saved index A16, since its value is a position in
        // the labels and not a number of minutes.
        numPik_minuti_Chiamate.setValue(AppPreferences.getOptionA16(getContext()));

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        TextView lblNumeroChiamate = (TextView) dialogLayout.findViewById(R.id.lbl_Chiamate);
        TextView lblDelleUltimeMinuti = (TextView) dialogLayout.findViewById(R.id.lbl_Miniûti);
        lblNumeroChiamate.setTextColor(AppUtils.getColorCompat(R.color.bianco, context));
        lblDelleUltimeMinuti.setTextColor(AppUtils.getColorCompat(R.color.bianco, context));

        // Ok hands both pickers to saveEmergencySettings, and the dialog and button arguments are
        // only passed along.
        builder.setView(dialogLayout).
                setIcon(R.drawable.ic_chiamate).
                setTitle(TextFormatter.formatHtml(context.getString(R.string.string_lbl_Chiamate_Emergenza))).
                setPositiveButton("Ok", (dialog, which) -> saveEmergencySettings(numPik_Numero_Chiamate, numPik_minuti_Chiamate, dialog, which)).
                setNegativeButton(context.getString(R.string.string_bt_Annulla_Scelta_Eventi), CustomSwitchPreferEmergencyCalls::cancelDialog).
                show();
    }

    /**
     * Matches the DialogInterface.OnClickListener signature so it can serve as a method reference
     * for the cancel button.
     */
    static final void cancelDialog(DialogInterface iface, int id) {
        iface.cancel();
    }


}
