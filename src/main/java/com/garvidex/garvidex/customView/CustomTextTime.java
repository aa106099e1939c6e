package com.garvidex.garvidex.customView;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Calendar;

/**
 * Shows an hour and minute in the device's 12 or 24 hour format; in the 12 hour format the AM/PM
 * marker is drawn at the size given to setFormat.
 */
public class CustomTextTime extends AppCompatTextView {

    private int hour;
    private int minute;
    /**
     * Until setTime is called, updateTime does nothing, so setFormat alone leaves the text as it
     * is.
     */
    private boolean timeSet;
    /**
     * Size in pixels of the AM/PM marker; 0 keeps the text size.
     */
    private int amPmFontSize;

    public CustomTextTime(Context context) {
        super(context);
    }

    public CustomTextTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFormat(int amPmFontSize) {
        this.amPmFontSize = amPmFontSize;
        updateTime();
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        this.timeSet = true;
        updateTime();
    }

    private void updateTime() {
        if (!timeSet) {
            return;
        }
        Calendar time = Calendar.getInstance();
        // Only hour and minute are set. The other fields keep the current date, which the formats
        // below do not show.
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        // The device setting is read on every update, so a change shows at the next setTime or
        // setFormat.
        if (DateFormat.is24HourFormat(getContext())) {
            setText(DateFormat.format("HH:mm", time));
            return;
        }
        String hourMinute = DateFormat.format("h:mm", time).toString();
        String amPm = DateFormat.format("a", time).toString();
        SpannableString text = new SpannableString(hourMinute + " " + amPm);
        if (amPmFontSize > 0) {
            // The span starts after the space. For "9:05 PM" it covers indices 5 to 7, which is
            // just "PM".
            text.setSpan(new AbsoluteSizeSpan(amPmFontSize), hourMinute.length() + 1, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
