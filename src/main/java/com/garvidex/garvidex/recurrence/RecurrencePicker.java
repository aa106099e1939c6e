/*
 * Keeps two pieces of state that the views edit: the start of the event and the chosen UNTIL date.
 * The constructor inflates the layout, builds seven weekday toggles in the locale's week order and
 * connects the spinners and the date button to updateViews, which shows only the rows that fit the
 * current choices. setRecurrence fills the views from an RRULE string and a start time.
 * getRecurrence reads them back into a dmfs RecurrenceRule and returns its text. setRecurrence
 * must run before getRecurrence or getStartTime, because start stays null until then.
 */
package com.garvidex.garvidex.recurrence;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvidex.garvidex.iCalendar.EventRecurrence;
import com.garvidex.garvidex.premium.R;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.Weekday;
import org.dmfs.rfc5545.recur.Freq;
import org.dmfs.rfc5545.recur.RecurrenceRule;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The choices of a recurrence (does not repeat, daily, weekly on chosen days, monthly, yearly;
 * every N periods; forever, until a date or for a number of times) and the RRULE they make.
 */
public class RecurrencePicker extends LinearLayout {

    /**
     * Told the chosen rule (null when the item does not repeat) and the start of its first event.
     */
    public interface OnRecurrenceChangedListener {
        void onTimeChanged(String recurrence, Time time);
    }

    /** The frequency of each entry of R.array.recurrence_freq_choices. */
    private static final Freq[] FREQUENCIES = {null, Freq.DAILY, Freq.WEEKLY, Freq.MONTHLY, Freq.YEARLY};
    /** Entries of R.array.recurrence_end_choices. */
    private static final int END_FOREVER = 0;
    /**
     * END_FOREVER, END_UNTIL and END_COUNT are compared with endSpinner.getSelectedItemPosition()
     * in getRecurrence and updateViews, so their values must follow the order of the entries in
     * the array.
     */
    private static final int END_UNTIL = 1;
    private static final int END_COUNT = 2;

    /**
     * Its selected position indexes FREQUENCIES and, minus one, R.array.recurrence_units, so both
     * arrays must keep the same order as the spinner entries.
     */
    private final Spinner freqSpinner;
    private final Spinner endSpinner;
    private final EditText intervalText;
    private final EditText countText;
    private final TextView unitText;
    private final Button untilButton;
    /**
     * Holds interval, weekdays and end rows; hidden as a whole when position 0 ("does not repeat")
     * is selected.
     */
    private final View options;
    private final View countRow;
    private final View weekdaysRow;
    /** The weekday toggles, at the index of their Calendar day - 1. */
    private final ToggleButton[] dayButtons = new ToggleButton[7];

    /**
     * Null until setRecurrence runs; getRecurrence reads its weekDay (0 = Sunday) for a weekly
     * rule with no toggle checked.
     */
    private Time start;
    /**
     * Only the date fields of this Calendar matter in the rule, because getRecurrence moves the
     * time to 23:59:59 before writing UNTIL; it uses the device's default time zone.
     */
    private final Calendar until = Calendar.getInstance();

    public RecurrencePicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Attaching to this layout lets the findViewById calls below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.recurrence_picker, this, true);
        freqSpinner = findViewById(R.id.recurrence_freq);
        endSpinner = findViewById(R.id.recurrence_end);
        intervalText = findViewById(R.id.recurrence_interval);
        countText = findViewById(R.id.recurrence_count);
        unitText = findViewById(R.id.recurrence_interval_unit);
        untilButton = findViewById(R.id.recurrence_until);
        options = findViewById(R.id.recurrence_options);
        countRow = findViewById(R.id.recurrence_count_row);
        LinearLayout weekdays = findViewById(R.id.recurrence_weekdays);
        weekdaysRow = weekdays;

        // the toggles follow the week of the locale, from its first day
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        // A Calendar day constant, 1 = Sunday ... 7 = Saturday.
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            // Turns the loop index into a Calendar day, starting from the locale's first day; with
            // firstDay = 2 (Monday), i = 0 gives (1 + 0) % 7 + 1 = 2 and i = 6 gives (1 + 6) % 7 +
            // 1 = 1 (Sunday), so Sunday is added last.
            int day = (firstDay - 1 + i) % 7 + 1;
            ToggleButton button = new ToggleButton(context);
            // getShortWeekdays is indexed by the same Calendar day constants, so names[day] is the
            // label of that day.
            button.setTextOn(names[day]);
            button.setTextOff(names[day]);
            button.setChecked(false);
            weekdays.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // The toggles are shown in locale order but stored by day - 1, so index 0 is always
            // Sunday whatever the first day of the week is.
            dayButtons[day - 1] = button;
        }

        // One listener for both spinners: any change of frequency or end choice only needs the row
        // visibility and unit text refreshed.
        AdapterView.OnItemSelectedListener choiceListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        freqSpinner.setOnItemSelectedListener(choiceListener);
        endSpinner.setOnItemSelectedListener(choiceListener);

        untilButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current until date; DatePickerDialog months are 0-based
                // like Calendar's, so the values pass straight through.
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Only year, month and day change; the time of day left in until does not
                        // reach the rule, because getRecurrence overwrites it.
                        until.set(year, month, dayOfMonth);
                        updateViews();
                    }
                }, until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    /**
     * Shows a rule (null when the item does not repeat) of an item that starts at startMillis in
     * the time zone timeZone.
     */
    public void setRecurrence(String rrule, long startMillis, String timeZone) {
        // The start is kept in the event's own time zone, so its weekDay is the weekday of the
        // event where it happens.
        start = new Time(timeZone);
        start.set(startMillis);
        // The default end date is one month after the start, shown when the user switches to
        // "until" on a rule that had none.
        until.setTimeInMillis(startMillis);
        until.add(Calendar.MONTH, 1);
        // Defaults shown for a rule without INTERVAL or COUNT; they are overwritten below when the
        // rule has them.
        intervalText.setText("1");
        countText.setText("10");

        // Position 0 of the frequency spinner means "does not repeat", which is kept for an empty
        // rule or one below daily.
        int freqPosition = 0;
        int endPosition = END_FOREVER;
        if (!TextUtils.isEmpty(rrule)) {
            EventRecurrence rule = new EventRecurrence();
            rule.parse(rrule);
            if (rule.freq >= EventRecurrence.FREQ_DAILY) {
                // DAILY (4) ... YEARLY (7) are the entries 1 ... 4
                freqPosition = rule.freq - EventRecurrence.FREQ_HOURLY;
            }
            if (rule.interval > 1) {
                intervalText.setText(String.valueOf(rule.interval));
            }
            // Each byday entry is used as a Calendar day constant (1 = Sunday), turned into the
            // toggle index by day - 1.
            for (int day : rule.byday) {
                dayButtons[day - 1].setChecked(true);
            }
            // A date-only UNTIL is taken as midnight of that day in the device zone; a date-time
            // UNTIL is kept as its instant.
            if (rule.until != null) {
                DateTime untilDate = DateTime.parse(until.getTimeZone(), rule.until);
                until.setTimeInMillis(untilDate.isAllDay()
                        ? new DateTime(until.getTimeZone(), untilDate.getYear(), untilDate.getMonth(), untilDate.getDayOfMonth(), 0, 0, 0).getTimestamp()
                        : untilDate.getTimestamp());
                endPosition = END_UNTIL;
            } else if (rule.count > 0) {
                countText.setText(String.valueOf(rule.count));
                endPosition = END_COUNT;
            }
        }
        if (TextUtils.isEmpty(rrule)) {
            // a new weekly choice starts on the weekday of the start (Time.SUNDAY = 0)
            dayButtons[start.weekDay].setChecked(true);
        }
        // updateViews is called at the end as well, so the rows match the selection at once rather
        // than waiting for the spinner listener.
        freqSpinner.setSelection(freqPosition);
        endSpinner.setSelection(endPosition);
        updateViews();
    }

    /**
     * The RRULE of the choices, or null for "does not repeat".
     */
    public String getRecurrence() {
        // The selected position indexes FREQUENCIES; position 0 holds null.
        Freq freq = FREQUENCIES[freqSpinner.getSelectedItemPosition()];
        if (freq == null) {
            return null;
        }
        RecurrenceRule rule = new RecurrenceRule(freq);
        // An interval of 1 or less (also an empty or unreadable field, read as 1) adds no
        // INTERVAL, so the rule keeps its default of 1.
        int interval = readNumber(intervalText);
        if (interval > 1) {
            rule.setInterval(interval);
        }
        if (freq == Freq.WEEKLY) {
            // WKST is set to the locale's first day, so the rule's week starts where the row of
            // toggles starts.
            int firstDay = Calendar.getInstance().getFirstDayOfWeek();
            rule.setWeekStart(Weekday.valueOf(EventRecurrence.weekdayName(firstDay)));
            List<RecurrenceRule.WeekdayNum> days = new ArrayList<>(7);
            // The days are listed in the same locale order as the toggles, using the constructor's
            // index formula.
            for (int i = 0; i < 7; i++) {
                int day = (firstDay - 1 + i) % 7 + 1;
                if (dayButtons[day - 1].isChecked()) {
                    days.add(new RecurrenceRule.WeekdayNum(0, Weekday.valueOf(EventRecurrence.weekdayName(day))));
                }
            }
            // With no toggle checked the rule falls back to the start's weekday; start.weekDay + 1
            // turns Time's 0 = Sunday into Calendar's 1 = Sunday.
            if (days.isEmpty()) {
                days.add(new RecurrenceRule.WeekdayNum(0, Weekday.valueOf(EventRecurrence.weekdayName(start.weekDay + 1))));
            }
            rule.setByDayPart(days);
        }
        switch (endSpinner.getSelectedItemPosition()) {
            // The last second of the chosen local day goes out as a UTC instant: in a zone one
            // hour ahead of UTC, 5 March 23:59:59 local becomes 22:59:59 UTC. The /1000*1000 drops
            // milliseconds so UNTIL is a whole second.
            case END_UNTIL:
                // up to the end of the chosen day, in UTC
                Calendar lastMoment = (Calendar) until.clone();
                lastMoment.set(Calendar.HOUR_OF_DAY, 23);
                lastMoment.set(Calendar.MINUTE, 59);
                lastMoment.set(Calendar.SECOND, 59);
                rule.setUntil(new DateTime(DateTime.UTC, lastMoment.getTimeInMillis() / 1000 * 1000));
                break;
            case END_COUNT:
                // An empty, unreadable, zero or negative count becomes COUNT=1.
                rule.setCount(Math.max(readNumber(countText), 1));
                break;
            default:
                break;
        }
        return rule.toString();
    }

    /**
     * The start of the first event of the rule.
     */
    public Time getStartTime() {
        return start;
    }

    /**
     * Returns 1 when the field is empty or not a whole number; other values, negative ones
     * included, are returned as typed.
     */
    private static int readNumber(EditText text) {
        try {
            return Integer.parseInt(text.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * The until button text is refreshed even while hidden, so it already shows the right date
     * when the end choice changes.
     */
    private void updateViews() {
        int freqPosition = freqSpinner.getSelectedItemPosition();
        options.setVisibility(freqPosition == 0 ? GONE : VISIBLE);
        if (freqPosition > 0) {
            unitText.setText(getResources().getStringArray(R.array.recurrence_units)[freqPosition - 1]);
        }
        // The weekday toggles only apply to a weekly rule, so their row is hidden for every other
        // frequency.
        weekdaysRow.setVisibility(FREQUENCIES[freqPosition] == Freq.WEEKLY ? VISIBLE : GONE);
        int endPosition = endSpinner.getSelectedItemPosition();
        untilButton.setVisibility(endPosition == END_UNTIL ? VISIBLE : GONE);
        untilButton.setText(DateUtils.formatDateTime(getContext(), until.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        countRow.setVisibility(endPosition == END_COUNT ? VISIBLE : GONE);
    }
}
