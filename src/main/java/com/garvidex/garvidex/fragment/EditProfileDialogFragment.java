package com.garvidex.garvidex.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.TextFormatter;

/**
 * Dialog that edits one text of a Profile: its name, its SMS text, or (for CALENDARIO) a field
 * that starts from the stored SMS body. The EditTarget is chosen in newInstance.
 */
public class EditProfileDialogFragment extends DialogFragment {

    /**
     * Read back in onCreateDialog from the arguments Bundle, where newInstance stores it, so a
     * dialog rebuilt by the system keeps its own EditTarget.
     */
    private EditTarget mode;
    private AppCompatEditText editText;

    /**
     * The Profile goes into the arguments under "profilo" and the mode under "mode", which
     * onCreateDialog reads back.
     */
    public static EditProfileDialogFragment newInstance(Profile profile, EditTarget mode) {

        EditProfileDialogFragment frag = new EditProfileDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putParcelable("profilo", profile);
        bundle.putSerializable("mode", mode);
        frag.setArguments(bundle);

        return frag;
    }


    /**
     * Shows the default background when the field is empty and the activated one otherwise.
     */
    private void updateEditTextBackground(boolean isTextEmptyOrNull) {

        if (isTextEmptyOrNull) {
            editText.setBackgroundResource(R.drawable.bg_edittext_default);
        } else {
            editText.setBackgroundResource(R.drawable.bg_edittext_activated);
        }
    }

    /**
     * Both the which and dialog arguments go unused. The host activity must be an ActivityMain, or
     * the cast throws ClassCastException.
     */
    private void saveEnteredText(Profile profile, DialogInterface dialog, int which) {

        String chosen_name = editText.getText().toString();

        // For a name, blank or whitespace-only input clears the name to "". Anything else has its
        // first character upper-cased, so "casa" is saved as "Casa".
        if (mode == EditTarget.NOME_PROFILO) {
            if (chosen_name.trim().isEmpty()) {
                ((ActivityMain) getActivity()).setProfileName(profile, "");
            } else {
                try {
                    chosen_name = chosen_name.substring(0, 1).toUpperCase() +
                            chosen_name.substring(1);
                    ((ActivityMain) getActivity()).setProfileName(profile,
                            chosen_name);
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        } else if (mode == EditTarget.TESTO_SMS) {

            // Empty SMS text is dropped and the previous text is kept, but whitespace-only text is
            // still saved. CALENDARIO saves its text, under the same rule, as the stored SMS body.
            if (chosen_name.isEmpty()) {
                return;
            }
            ((ActivityMain) getActivity()).setSmsText(profile, chosen_name);
        } else if (!chosen_name.isEmpty()) {
            AppPreferences.setSmsBody(chosen_name, getContext());
        }
    }

    private void dismissDialog(DialogInterface dialog, int which) {
        dismiss();
    }

    public void onSaveClick(Profile profile, DialogInterface dialog, int which) {
        saveEnteredText(profile, dialog, which);
    }

    public void onCancelClick(DialogInterface dialog, int which) {
        dismissDialog(dialog, which);
    }

    public enum EditTarget {NOME_PROFILO, TESTO_SMS, CALENDARIO}

    @Override
    public Dialog onCreateDialog(Bundle state) {
        // Expects the Bundle set up by newInstance. With no arguments, getArguments() returns null
        // and this line throws.
        Profile profile = getArguments().getParcelable("profilo");
        mode = (EditTarget) getArguments().getSerializable("mode");

        String text;
        if (mode == EditTarget.NOME_PROFILO) {
            text = profile.getName();
        } else if (mode == EditTarget.TESTO_SMS) {
            text = profile.getSmsText();
        } else {
            text = AppPreferences.getSmsBody(getContext());
        }

        // The field is built in code rather than inflated from a layout, and it stays in editText
        // so saveEnteredText can read it.
        editText = new AppCompatEditText(getContext());

        editText.setText(text);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                //Modifico lo sfondo in base al contenuto della casella di testo
                updateEditTextBackground(s == null || TextUtils.isEmpty(s));

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                //NOT USED

            }

            @Override
            public void afterTextChanged(Editable s) {
                //NOT USED
            }
        });

        // Selecting the prefilled text lets the user overwrite it by typing.
        editText.selectAll();

        // Sets the starting background by hand, because the watcher fires only on later edits.
        updateEditTextBackground(TextUtils.isEmpty(text));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog);

        builder.setView(editText);
        builder.setPositiveButton(R.string.string_ok, new DialogConfirmListener(this, profile));
        builder.setNegativeButton(R.string.string_btAnnulla, new DialogCancelListener(this));

        // NOME_PROFILO gets the label prompt. Both TESTO_SMS and CALENDARIO get the SMS prompt.
        if (mode == EditTarget.NOME_PROFILO) {
            builder.setMessage(TextFormatter.formatHtml(getContext().getString(R.string.string_label)));
        } else {
            builder.setMessage(TextFormatter.formatHtml(getContext().getString(R.string.string_inserisci_Sms)));
        }

        Dialog dialog = builder.create();
        // Asks for the soft keyboard to be shown as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;

    }

}
