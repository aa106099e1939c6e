package com.garvidex.garvidex.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garvidex.garvidex.premium.R;

/**
 * A settings row: title, summary, an optional info line and a switch (layout
 * custom_switch_button; XML attributes cswTitle, cswSummary, cswChecked, cswShowSwitch).
 * <p>
 * A tap on the row goes to the main layout listener; without one it toggles the switch. A tap on
 * the switch goes to the switch view listener. The checked listener hears only the user's
 * toggles: setChecked from code does not call it.
 */
public class CustomSwitchButton extends LinearLayout {

    /**
     * A tap on the row or on the switch.
     */
    public interface OnCustomClickListener {
        void onSwitchClicked(CustomSwitchButton button);
    }

    /**
     * The same tap, under the name some callers use.
     */
    public interface OnSwitchClickListener extends OnCustomClickListener {
        void onSwitchClick(CustomSwitchButton button);

        @Override
        default void onSwitchClicked(CustomSwitchButton button) {
            onSwitchClick(button);
        }
    }

    /**
     * The same tap, under the name some callers use.
     */
    public interface SwitchChangeListener extends OnCustomClickListener {
        void onSwitchChanged(CustomSwitchButton button);

        @Override
        default void onSwitchClicked(CustomSwitchButton button) {
            onSwitchChanged(button);
        }
    }

    /**
     * The user turned the switch on or off.
     */
    public interface OnCustomCheckedChangeListener {
        void onCustomCheckedChanged(CustomSwitchButton button, boolean isChecked);
    }

    /**
     * The same change, under the name some callers use.
     */
    public interface OnSwitchCheckedListener extends OnCustomCheckedChangeListener {
        void onSwitchChecked(CustomSwitchButton button, boolean checked);

        @Override
        default void onCustomCheckedChanged(CustomSwitchButton button, boolean isChecked) {
            onSwitchChecked(button, isChecked);
        }
    }

    private final TextView titleView;
    private final TextView summaryView;
    private final TextView infoView;
    private final SwitchCompat switchView;

    /**
     * When set, this replaces the default toggle on a row tap.
     */
    private OnCustomClickListener mainLayoutListener;
    private OnCustomCheckedChangeListener checkedListener;
    /**
     * Set while setChecked runs, so a change made from code is not reported as the user's.
     */
    private boolean settingFromCode;

    public CustomSwitchButton(Context context) {
        this(context, null);
    }

    public CustomSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // This is inflated with attachToRoot true, so the four views become children of this row.
        // The layout must hold all four ids, or the calls below on a null view throw
        // NullPointerException.
        LayoutInflater.from(context).inflate(R.layout.custom_switch_button, this, true);
        titleView = findViewById(R.id.custom_switch_button_title);
        summaryView = findViewById(R.id.custom_switch_button_summary);
        infoView = findViewById(R.id.custom_switch_button_info);
        switchView = findViewById(R.id.custom_switch_button_switch);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSwitchButton);
        titleView.setText(a.getString(R.styleable.CustomSwitchButton_cswTitle));
        setSummary(a.getString(R.styleable.CustomSwitchButton_cswSummary));
        // The XML checked state is applied before the checked listener is attached, so it is never
        // reported.
        switchView.setChecked(a.getBoolean(R.styleable.CustomSwitchButton_cswChecked, false));
        // cswShowSwitch defaults to true. A hidden switch also turns off the row tap's default
        // toggle.
        switchView.setVisibility(a.getBoolean(R.styleable.CustomSwitchButton_cswShowSwitch, true) ? VISIBLE : GONE);
        // The TypedArray must not be used after recycle.
        a.recycle();

        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!settingFromCode && checkedListener != null) {
                checkedListener.onCustomCheckedChanged(this, isChecked);
            }
        });
        setClickable(true);
        super.setOnClickListener(v -> {
            if (mainLayoutListener != null) {
                mainLayoutListener.onSwitchClicked(this);
            } else if (switchView.getVisibility() == VISIBLE && switchView.isEnabled()) {
                // toggle() runs with settingFromCode false, so a row tap counts as the user's
                // change and reaches the checked listener.
                switchView.toggle();
            }
        });
    }

    public void setOnCustomMainLayoutClickListener(OnCustomClickListener listener) {
        mainLayoutListener = listener;
    }

    public void setOnCustomSwitchViewClickListener(OnCustomClickListener listener) {
        // A null listener clears the switch's click listener. The click still toggles the switch,
        // so the checked listener also fires for it.
        switchView.setOnClickListener(listener == null ? null : v -> listener.onSwitchClicked(this));
    }

    public void setOnCustomChechedChangeListener(OnCustomCheckedChangeListener listener) {
        // Only one checked listener is kept; setting a new one replaces the old.
        checkedListener = listener;
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        settingFromCode = true;
        try {
            // The checked callback runs synchronously inside this call, so a flag around it is
            // enough to tell code changes from user changes.
            switchView.setChecked(checked);
        } finally {
            settingFromCode = false;
        }
    }

    public void setSummary(CharSequence summary) {
        summaryView.setText(summary);
        // A null or empty summary hides the summary line instead of leaving a blank gap.
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? GONE : VISIBLE);
    }

    public void setInfoText(CharSequence text) {
        infoView.setText(text);
    }

    public void setInfoVisibility(int visibility) {
        infoView.setVisibility(visibility);
    }
}
