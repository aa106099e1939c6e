package com.garvidex.garvidex.iCalendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.garvidex.garvidex.premium.R;

import org.dmfs.rfc5545.DateTime;

import java.text.DateFormatSymbols;
import java.util.TimeZone;

/**
 * The text of a recurrence rule for the user ("Every 2 weeks on Monday, Friday; until ...").
 */
public class RecurrenceFormatter {

    /**
     * @param recurrence the parsed rule, with the start of its event
     * @param withEnd    whether the end of the rule (UNTIL date or COUNT) is added
     * @param untilFlags DateUtils format flags added to the date of UNTIL
     * @return the text, or null for a frequency below daily
     */
    public static String format(Context context, Resources r, EventRecurrence recurrence, boolean withEnd, long untilFlags) {
        // INTERVAL 0 (none) and 1 both mean every period.
        int interval = recurrence.interval > 1 ? recurrence.interval : 1;
        // This array is empty at index 0 and has SUNDAY at 1, so Calendar day constants index it
        // directly.
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        String text;
        switch (recurrence.freq) {
            case EventRecurrence.FREQ_DAILY:
                text = r.getQuantityString(R.plurals.recurrence_daily, interval, interval);
                break;
            case EventRecurrence.FREQ_WEEKLY:
                StringBuilder days = new StringBuilder();
                for (int day : recurrence.byday) {
                    if (days.length() > 0) {
                        days.append(", ");
                    }
                    days.append(weekdays[day]);
                }
                if (days.length() == 0 && recurrence.startDate != null) {
                    // without BYDAY the rule repeats on the weekday of the start (Time.SUNDAY = 0)
                    days.append(weekdays[recurrence.startDate.weekDay + 1]);
                }
                text = r.getQuantityString(R.plurals.recurrence_weekly, interval, interval, days.toString());
                break;
            case EventRecurrence.FREQ_MONTHLY:
                text = r.getQuantityString(R.plurals.recurrence_monthly, interval, interval);
                // Only a single BYDAY with an ordinal is named: "2MO" reads as the second Monday.
                // Several days or a plain "MO" fall through to BYMONTHDAY.
                if (recurrence.byday.length == 1 && recurrence.bydayNum[0] != 0) {
                    int num = recurrence.bydayNum[0];
                    String[] ordinals = r.getStringArray(R.array.recurrence_ordinals);
                    // Every negative ordinal reads as "last". An ordinal beyond the array uses its
                    // last entry, e.g. 7 with 5 entries gives entry 5.
                    String ordinal = num < 0 ? r.getString(R.string.recurrence_ordinal_last) : ordinals[Math.min(num, ordinals.length) - 1];
                    text += " " + r.getString(R.string.recurrence_monthly_on_weekday, ordinal, weekdays[recurrence.byday[0]]);
                } else if (recurrence.bymonthday.length == 1) {
                    text += " " + r.getString(R.string.recurrence_monthly_on_day, recurrence.bymonthday[0]);
                }
                break;
            case EventRecurrence.FREQ_YEARLY:
                text = r.getQuantityString(R.plurals.recurrence_yearly, interval, interval);
                break;
            default:
                // HOURLY and finer frequencies get no text.
                return null;
        }

        if (withEnd) {
            if (recurrence.until != null) {
                TimeZone timeZone = TimeZone.getDefault();
                // UNTIL is read in the device's default zone, and a date-only UNTIL becomes
                // midnight of that day.
                DateTime until = DateTime.parse(timeZone, recurrence.until);
                long untilMillis = until.isAllDay()
                        ? new DateTime(timeZone, until.getYear(), until.getMonth(), until.getDayOfMonth(), 0, 0, 0).getTimestamp()
                        : until.getTimestamp();
                // The until and count strings are appended with no separator, so they must carry
                // their own leading text.
                text += r.getString(R.string.recurrence_until,
                        DateUtils.formatDateTime(context, untilMillis, DateUtils.FORMAT_SHOW_DATE | (int) untilFlags));
            } else if (recurrence.count > 0) {
                text += r.getQuantityString(R.plurals.recurrence_count, recurrence.count, recurrence.count);
            }
        }
        return text;
    }
}
