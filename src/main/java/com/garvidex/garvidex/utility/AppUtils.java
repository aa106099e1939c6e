/*
 * Static helpers used across the app: edition and trial checks, Android version and manufacturer
 * tests, queries and bulk updates on the rule tables behind ProviderUris, the decision whether an
 * incoming number is exempt, colored and resized text spans, floating-button hide and show
 * animations, and locale-aware date and time range formatting. The rule helpers count a row as
 * active when its attivato column is 1, and they deactivate rules by writing 0 to every row of a
 * table. Little state is shared: calendarPreferences serves both the calendar preference lookup
 * and range formatting. The hour color table is loaded lazily on the first
 * getBackgroundColorForHour call and then reused.
 */
package com.garvidex.garvidex.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.garvidex.garvidex.AppEdition;
import com.garvidex.garvidex.MainApplication;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.iCalendar.CalendarPreferences;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.trial.TrialCallBack;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public final class AppUtils
{
  /**
   * One shared instance backs both getCalendarPreference and formatTimeRange.
   */
  private static final CalendarPreferences calendarPreferences = new CalendarPreferences("com.android.calendar_preferences");

  /**
   * Filled by loadThemeResources on the first getBackgroundColorForHour call and kept for the life
   * of the process; a null value means it has not been loaded yet.
   */
  private static TypedArray backgroundColors;
  private static int        defaultHourColor;

  public static int firstDayOfWeekIndex()
  {
    final Calendar c = Calendar.getInstance(Locale.getDefault());
    // Calendar.SUNDAY is 1, so the result is 0-based in the Time.SUNDAY..Time.SATURDAY range that
    // toCalendarWeekday expects; a Monday-first locale gives 2 - 1 = 1.
    return c.getFirstDayOfWeek() - Calendar.SUNDAY;
  }

  public static int firstDayOfWeekAsCalendar()
  {
    // The 0-based index goes through toCalendarWeekday, so the result is a Calendar constant; an index
    // of 1 gives Calendar.MONDAY (2).
    return toCalendarWeekday(firstDayOfWeekIndex());
  }

  public static String getCalendarPreference(final Context context,
                                             @SuppressWarnings("TypeMayBeWeakened") final Runnable calendarProvider)
  {
    return calendarPreferences.fetchCalendarPreference(context, calendarProvider);
  }

  /**
   * Only the five listed radii, in metres, have a label; any other value returns null, so callers
   * must be ready for null.
   */
  public static String distanceLabel(final int distance)
  {
    switch (distance) {
      case 250:
        return "250 m";
      case 500:
        return "500 m";
      case 1000:
        return "1 km";
      case 5000:
        return "5 km";
      case 10000:
        return "10 km";
      default:
        return null;
    }
  }

  public static String getDeviceInfo(final Context context)
  {
    // deviceInfo is assigned only after the whole builder is complete, so any exception, such as
    // the package lookup failing, returns an empty string rather than a partial block.
    String deviceInfo = "";

    try {
      final StringBuilder deviceInfoStr = new StringBuilder();

      deviceInfoStr.append("Android version: ").append(Build.VERSION.RELEASE);
      // The package info for the app's own package is looked up once for the version code and
      // again for the package name.
      deviceInfoStr.append("\nApp version: ").append(
              context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
      deviceInfoStr.append("\nApp type: ").append(
              context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName);
      deviceInfoStr.append("\nPhone: ").append(Build.DEVICE).append("-").append(Build.MODEL);
      deviceInfoStr.append("\n\n");

      deviceInfo = deviceInfoStr.toString();
    } catch (Exception e) {
      return deviceInfo;
    }

    return deviceInfo;
  }

    /**
     * Inserts two rules into EVENTS_URI, both with attivato 0 so they start inactive: a night rule
     * from 22:00 to 07:00, which spans midnight, and a work rule from 08:30 to 17:00.
     */
    public static void insertDefaultRules(final Context context) {
        final ContentValues values = new ContentValues();

        values.put("nomeEvento",
                context.getString(R.string.string_db_creaz_record_notte));
        values.put("oraInizio", "22:00");
        values.put("oraFine", "07:00");

        values.put("attivato", 0);
        context.getContentResolver().insert(ProviderUris.EVENTS_URI, values);
        // Emptying the values means the second insert holds only the keys set after this point.
        values.clear();
        // creates a Work rule
        values.put("nomeEvento",
                context.getString(R.string.string_db_creaz_record_ufficio));
        values.put("oraInizio", "08:30");
        values.put("oraFine", "17:00");
        values.put("attivato", 0);

        context.getContentResolver().insert(ProviderUris.EVENTS_URI, values);
    }

  /**
   * True only for the FREE edition while the trial-ended flag is not set; PRO and other editions
   * always return false.
   */
  public static boolean isFreeVersionLimited(final Context context)
  {
    return isFreeVersion() && !TrialCallBack.isTrialEndedFlagSet(context);
  }

  public static boolean isFreeVersion()
  {
    return AppEdition.edition == AppEdition.Edition.FREE;
  }

  public static boolean isLocationEnabled(final Context context)
  {
    // Starting from LOCATION_MODE_OFF means a missing setting is read as location disabled; the
    // exception is only printed.
    int locationMode = Settings.Secure.LOCATION_MODE_OFF;
    try {
      locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
    }

    boolean locationOn = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
    return locationOn;
  }

  public static boolean isApi21To22()
  {
    // Covers API 21 and 22, both inclusive.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
  }

  public static boolean isLollipopOrLater()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  public static boolean isMarshmallowOrLater()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean isNougatOrLater()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  public static boolean isOnePlus()
  {
    // The manufacturer string is upper-cased so the test ignores its casing.
    return Build.MANUFACTURER.toUpperCase().contains("ONEPLUS");
  }

  public static boolean isNetworkConnected(final Context context)
  {
    final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // With no active network, getActiveNetworkInfo returns null, so this reports false instead of
    // throwing.
    return activeNetwork != null && activeNetwork.isConnected();
  }

  public static boolean isPreOreoMr1()
  {
    // Includes O_MR1 itself (API 27) as well as every earlier level.
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1;
  }

  public static boolean isOreoOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }

  public static boolean isPieOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
  }

  public static boolean isProVersion()
  {
    return AppEdition.edition == AppEdition.Edition.PRO;
  }

    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isSony() {
        return Build.MANUFACTURER.toUpperCase().contains("SONY");
    }

  // Day of the given time relative to "now": today = 1, tomorrow = 2, any other day = 0.
  private static int relativeDayCode(final long dayMillis, final long nowMillis, final long tzOffset)
  {
    // Both instants are turned into Julian day numbers with the same offset, so only calendar days
    // count. For example, 23:50 tonight against now at 00:10 today gives a distance of 0, which
    // returns 1. A day in the past gives a negative distance, which falls to 0.
    final int dayDistance = Time.getJulianDay(dayMillis, tzOffset) - Time.getJulianDay(nowMillis, tzOffset);
    switch (dayDistance) {
      case 0: return 1;
      case 1: return 2;
      default: return 0;
    }
  }

  /**
   * Queries EXCEPTIONS_URI and returns true when at least one row has attivato=1; a null cursor
   * counts as no rows, and a non-null cursor is closed before returning.
   */
  public static Boolean hasActiveEventRules(final ContentResolver resolver)
  {
    boolean hasActiveRules = false;
    final Cursor cursor = resolver.query(ProviderUris.EXCEPTIONS_URI,
                                         null, "attivato=1", null, null);

    if (cursor != null && cursor.getCount() > 0) {
      hasActiveRules = true;
    }

    if (cursor != null) {
      cursor.close();
    }

    return hasActiveRules;
  }

  private static void loadThemeResources(final Context context)
  {
    final Resources resources = context.getResources();
    // The array is read by hour of day in getBackgroundColorForHour; defaultHourColor is the
    // fallback for any entry that is not defined.
    backgroundColors = resources.obtainTypedArray(R.array.background_color_by_hour);
    defaultHourColor = resources.getColor(R.color.hour_12);
  }

  /**
   * Colors the text from the first '[' through the first ']' of fullString. The sponsored flag
   * chooses between the enabled and disabled button colors.
   */
  public static Spannable colorBracketText(final Context context, final String fullString, final boolean sponsored)
  {
    final int textColor;
    
    if (sponsored) {
      textColor = AppUtils.getColorCompat(R.color.colore_floating_Button,context);
    }
    else {
      textColor = AppUtils.getColorCompat(R.color.colore_floating_Button_disabled,context);
    }

    final Spannable _dynamicValueSpan = new SpannableString(fullString);
    final int start    = fullString.indexOf("[");
    // The +1 makes ']' part of the span, since the span end is exclusive; for "Go [x]" the span is
    // 3..6. Precondition: fullString contains '[' before ']', otherwise setSpan rejects the
    // indices.
    final int end      = fullString.indexOf("]")+1;
    final ForegroundColorSpan _dynamicColorSpan = new ForegroundColorSpan(textColor);

    _dynamicValueSpan.setSpan(_dynamicColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    return _dynamicValueSpan;
  }

  public static Spannable appendProLabel(final Context context, final CharSequence label)
  {
    // The span starts at the first '(' in the whole string, so a label that itself contains '(' is
    // colored from there through its first ')'.
    final String fullString = label + " (PRO)";
    final int textColor     = AppUtils.getColorCompat(R.color.colore_floating_Button,context);
    final Spannable _dynamicValueSpan = new SpannableString(fullString);
    final int start    = fullString.indexOf("(");
    final int end      = fullString.indexOf(")")+1;
    final ForegroundColorSpan _dynamicColorSpan = new ForegroundColorSpan(textColor);

    _dynamicValueSpan.setSpan(_dynamicColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    return _dynamicValueSpan;
  }

  /**
   * Plays a 500 ms slide and fade together, with fillAfter keeping the end state. The
   * animationType value is passed as the starting X offset in pixels of the slide, which then ends
   * at 0. The right margin shrinks by width times deltaMultiplier; for a 168 px button and a
   * multiplier of 1.5, that is 252 px. showFloatingButton adds the same amount back, so paired
   * calls must use the same multiplier to restore the margin.
   */
  public static void hideFloatingButton(final Context context, final FloatingActionButton button,
                                        final double deltaMultiplier, final int animationType)
  {
    final Animation animation1 = new TranslateAnimation(animationType, 0, 0, 0);
    animation1.setDuration(500);
    animation1.setFillAfter(true);
    animation1.setInterpolator(new LinearInterpolator());

    final Animation animation2 = new AlphaAnimation(1, 0);
    animation2.setDuration(500);
    animation2.setFillAfter(true);
    animation2.setInterpolator(new AccelerateInterpolator());

    final AnimationSet animationSet = new AnimationSet(true);
    animationSet.addAnimation(animation1);
    animationSet.addAnimation(animation2);

    // The cast requires the button's parent to be a RelativeLayout; any other layout parameters
    // throw ClassCastException.
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
    params.rightMargin -= (int) (button.getWidth() * deltaMultiplier);
    button.setLayoutParams(params);
    button.startAnimation(animationSet);

    // getAnimation returns the set that was just started, so the listener belongs to this hide
    // run.
    button.getAnimation().setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(final Animation animation)
      {
        // Option C02 is set to false as the hide starts; showFloatingButton sets it back to true.
        AppPreferences.setOptionC02(false, context);
      }

      @Override
      public void onAnimationEnd(final Animation animation)
      {

      }

      @Override
      public void onAnimationRepeat(final Animation animation)
      {

      }
    });
    // Clicks are turned off because the faded button still occupies its layout area and would
    // otherwise still receive touches.
    button.setClickable(false);
  }

  public static SpannableString getTitleSpannable(final Context context, final int stringId)
  {
    final String titleText = context.getString(stringId);
    final SpannableString title = TextFormatter.formatHtml(titleText);
    /* normalize to pxl/density */
    final float size = context.getResources().getDimension(R.dimen.activity_title) / context.getResources().getDisplayMetrics().density;

    title.setSpan(new RelativeSizeSpan(size), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return title;
  }

  public static void showFloatingButton(final FloatingActionButton button,
                                        final Context context,
                                        final double deltaMultiplier)
  {
    // The show animation comes from the inside_fab_show resource rather than being built in code
    // as hideFloatingButton does.
    final Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.inside_fab_show);
    RelativeLayout.LayoutParams _mParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
    // Undoes the margin change made by hideFloatingButton; the button's width must match the width
    // at hide time for the margin to return exactly.
    _mParams.rightMargin += (int) (button.getWidth() * deltaMultiplier);
    button.setLayoutParams(_mParams);
    button.startAnimation(animation1);

    button.getAnimation().setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(final Animation animation)
      {
        AppPreferences.setOptionC02(true, context);
      }

      @Override
      public void onAnimationEnd(final Animation animation)
      {
      }

      @Override
      public void onAnimationRepeat(final Animation animation)
      {
      }
    });
    // Clicks are turned back on after hideFloatingButton turned them off.
    button.setClickable(true);
  }

  // Return true if both times fall on the same day (the end time is exclusive).
  private static boolean isSameDay(final long startMillis, final long endMillis, final long gmtOff)
  {
    if (startMillis == endMillis) {
      // This covers the case of duration 0, when the times don't actually
      // span midnight.
      return true;
    }
    else {
      final int startDay = Time.getJulianDay(startMillis, gmtOff);
      // Subtracting 1 ms makes an end exactly at midnight count as the previous day; 10:00 to the
      // next midnight checks 23:59:59.999 and so is the same day.
      final int endDay = Time.getJulianDay(endMillis - 1, gmtOff);
      if (startDay == endDay) {
        return true;
      }
    }

    return false;
  }

  /**
   * Check WhiteList corrispondence
   *
   * @param context context
   * @param phoneNumber phoneNumber
   * @return true if phone number match one of whitelist item
   */
  private static boolean isWhitelisted(final Context context, final String phoneNumber)
  {
    boolean matchFound   = false;

    AppLogger.logInfo(context, "Utils", "checkCorrispondenzaWhitelist() => Start routine");

    if (MainApplication.whiteList == null) {
      AppLogger.logInfo(context, "Utils", "checkCorrispondenzaWhitelist() => Routine exit => sArrayWhiteList == null");
      return matchFound;
    }

    final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    Phonenumber.PhoneNumber incomingNumber;
    NumberParseException parseException;
    String countryISO;
    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // The region code is upper-cased, the form libphonenumber region codes take.
    countryISO = tm.getSimCountryIso().toUpperCase();

    try {
      incomingNumber = phoneUtil.parse(phoneNumber, countryISO);
    } catch (final NumberParseException e) {
      AppLogger.logInfo(context, "Utils", "checkCorrispondenzaWhitelist() => Parse incoming number error: => " + e.getMessage());
      parseException = e;

      // Only an invalid country code, such as an empty SIM country, gets a second attempt with the
      // device locale's country; any other parse error returns false.
      if (parseException.getErrorType() == NumberParseException.ErrorType.INVALID_COUNTRY_CODE) {
        countryISO = Locale.getDefault().getCountry();

        try {
          incomingNumber = phoneUtil.parse(phoneNumber, countryISO);
        } catch (final NumberParseException e2) {
          AppLogger.logInfo(context, "Utils", "checkCorrispondenzaWhitelist() => Parse incoming number error: => " + e2.getMessage());
          return false;
        }
      }
      else {
        return false;
      }
    }

    for (final String number : MainApplication.whiteList) {
      // check for allCall option (before parsing: the marker is no phone number)
      if (number.equalsIgnoreCase("allCalls")) {
        matchFound = true;
        AppLogger.logInfo(context, "Utils", "checkCorrispondenzaWhitelist() =>  Match found!!");
        break;
      }
      // avoid case white listed number is in international phone format
      Phonenumber.PhoneNumber internationalNumberWithCountryCode;

      try {
        // A whitelist entry that cannot be parsed is skipped rather than ending the search.
        internationalNumberWithCountryCode = phoneUtil.parse(number, countryISO);
      } catch (final NumberParseException e) {
        AppLogger.logInfo(context, "Utils", "checkCorrispondenzaWhitelist() => Parse white listed phone number error: => " + e.getMessage());
        continue;
      }

      final PhoneNumberUtil.MatchType match = phoneUtil.isNumberMatch(incomingNumber, internationalNumberWithCountryCode);
      // EXACT_MATCH, NSN_MATCH and SHORT_NSN_MATCH all count, so a whitelisted national number
      // still matches the same number received with a country code.
      if (match != PhoneNumberUtil.MatchType.NO_MATCH && match != PhoneNumberUtil.MatchType.NOT_A_NUMBER) {
        matchFound = true;
        AppLogger.logInfo(context, "Utils", "checkCorrispondenzaWhitelist() =>  Match found!!");
        break;
      }
    }

    if (!matchFound) {
      AppLogger.logInfo(context, "Utils", "checkCorrispondenzaWhitelist() => No matches found!!");
    }

    return matchFound;
  }

  /**
   * Returns true when the limited-version dialog was shown, so a caller can stop the action it was
   * about to take; otherwise it shows nothing and returns false.
   */
  public static boolean showFreeVersionDialog(final Context context)
  {
    if (isFreeVersionLimited(context)) {
      final String dialogTitle = context.getString(R.string.string_attenzione);
      final String dialogText = context.getString(R.string.string_dialog_freeVersion_summary);
      final Drawable dialogIcon = AppUtils.getDrawableCompat(R.drawable.ic_attenzione, context);

      NotificationHelper.showPremiumInfoDialog(context, dialogTitle, dialogText, dialogIcon);
      return true;
    }
    return false;
  }

  // Keeps the wall-clock time of the given local millis but reads it as UTC.
  public static long toUtcMillis(final long localTimeMillis)
  {
    final Time time = new Time(TimeZone.getDefault().getID());
    time.set(localTimeMillis);
    // Changing only the zone field keeps the wall-clock fields, so toMillis reads them as UTC. In
    // a UTC+2 zone, 10:00 local (08:00Z) becomes 10:00Z, two hours later.
    time.timezone = Time.TIMEZONE_UTC;
    return time.toMillis(true);
  }

  // Keeps the wall-clock time of the given UTC millis but reads it in the default time zone.
  public static long fromUtcMillis(final long utcTimeMillis)
  {
    final Time time = new Time(Time.TIMEZONE_UTC);
    time.set(utcTimeMillis);
    // This is the reverse of toUtcMillis. In a UTC+2 zone, 00:00Z becomes local midnight, which is
    // 22:00Z the day before.
    time.timezone = TimeZone.getDefault().getID();
    return time.toMillis(true);
  }

  // Return Calendar.SUNDAY..Calendar.SATURDAY given Time.SUNDAY..Time.SATURDAY.
  private static int toCalendarWeekday(final int timeWeekday)
  {
    switch (timeWeekday) {
      case Time.SUNDAY:
        return Calendar.SUNDAY;
      case Time.MONDAY:
        return Calendar.MONDAY;
      case Time.TUESDAY:
        return Calendar.TUESDAY;
      case Time.WEDNESDAY:
        return Calendar.WEDNESDAY;
      case Time.THURSDAY:
        return Calendar.THURSDAY;
      case Time.FRIDAY:
        return Calendar.FRIDAY;
      case Time.SATURDAY:
        return Calendar.SATURDAY;
    }
    // Any value outside 0..6 ends up here.
    throw new IllegalArgumentException("Argument must be between Time.SUNDAY and " + "Time.SATURDAY");
  }

  // Return path where exported the log file
  public static String exportLogFile(final Context context, final String nomeFileSrcPath) throws IOException
  {
    final InputStream in = new FileInputStream(nomeFileSrcPath);
    final String nomeFileDestPath = context.getExternalFilesDir(null).getAbsolutePath() + "/Garvidex_Log.txt";
    // Both streams are closed on leaving the try, after a read or write error too.
    try (in; final OutputStream out = new FileOutputStream(nomeFileDestPath)) {
      final byte[] buffer = new byte[1024];
      int read;

      // read returns -1 at end of stream, which ends the loop; the data is copied in chunks of at
      // most 1024 bytes.
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
    }

    return nomeFileDestPath;
  }

    public static void deactivateCalendarExceptionRules(final ContentResolver resolver) {
        final ContentValues aValues = new ContentValues();
        aValues.put("attivato", 0);
        // A null selection updates every row, so all calendar exception rules become inactive.
        resolver.update(ProviderUris.CALENDAR_EXCEPTIONS_URI, aValues, null, null);
    }

    public static void deactivateExceptionRules(final ContentResolver resolver) {
        final ContentValues aValues = new ContentValues();
        aValues.put("attivato", 0);
        resolver.update(ProviderUris.EXCEPTIONS_URI, aValues, null, null);
    }

    public static void deactivateWidgetWhitelistRules(final ContentResolver resolver) {
        final ContentValues aValues = new ContentValues();
        aValues.put("attivato", 0);
        resolver.update(ProviderUris.WIDGET_WHITELIST_URI, aValues, null, null);
    }

    /**
     * Covers the exception, calendar exception and widget whitelist tables; the EVENTS_URI rules
     * from insertDefaultRules are left as they are.
     */
    public static void deactivateAllRules(final ContentResolver contentResolver) {
        AppUtils.deactivateExceptionRules(contentResolver);
        AppUtils.deactivateCalendarExceptionRules(contentResolver);
        AppUtils.deactivateWidgetWhitelistRules(contentResolver);
    }

    /**
     * True when at least one row has attivato=1; a null cursor gives false, and any cursor is
     * closed on both paths.
     */
    public static boolean hasActiveCalendarExceptionRules(final ContentResolver resolver) {
        final Cursor cursor = resolver.query(ProviderUris.CALENDAR_EXCEPTIONS_URI, null,
                "attivato=1", null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }

        if (cursor != null) {
            cursor.close();
        }

        return false;
    }

    /**
     * The same active-row test as hasActiveCalendarExceptionRules, applied to EXCEPTIONS_URI.
     */
    public static boolean hasActiveExceptionRules(final ContentResolver resolver) {
        final Cursor cursor = resolver.query(ProviderUris.EXCEPTIONS_URI, null,
                "attivato=1", null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }

        if (cursor != null) {
            cursor.close();
        }

        return false;
    }

    /**
     * The same active-row test, applied to WIDGET_WHITELIST_URI.
     */
    public static boolean hasActiveWidgetWhitelistRules(final ContentResolver resolver) {
        final Cursor cursor = resolver.query(ProviderUris.WIDGET_WHITELIST_URI, null,
                "attivato=1", null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }

        if (cursor != null) {
            cursor.close();
        }

        return false;
    }

  /**
   * Tries three checks in order and stops at the first that matches: unknown callers when option
   * Z01 is on, then the whitelist, then the repeated-call limit when option X50 is on. A null
   * number skips the first two checks, but the third still runs with null. Every call overwrites
   * option A28 with the result.
   */
  public static boolean isExceptionNumber(final Context context, final String incomingNumber)
  {
    boolean isException = false;

    AppLogger.logInfo(context, "Utils", "exceptionsHandler() start routine");

    // check (unknown numbers exception)
    if (incomingNumber != null && AppPreferences.isOptionZ01(context)) {
      if (ContactsLookup.isUnknownNumber(incomingNumber, context)) {
        AppLogger.logInfo(context, "Utils", "exceptionsHandler() => (Unknown numbers) =>  Match found!!");
        isException = true;
      }
    }

    // Check last match with WhiteListMatch
    if (!isException && incomingNumber != null) {
      isException = isWhitelisted(context, incomingNumber);
    }

    // check double call exception
    if (!isException && AppPreferences.isOptionX50(context)) {
      isException = new EmergencyNumberChecker(context, incomingNumber).checkLimitReached();
      AppLogger.logInfo(context, "Utils", "exceptionsHandler() => (Emergency call) => " +
                                       (isException ? "Match found!!" : "No match found!!"));
    }

    AppPreferences.setOptionA28(isException, context);
    return isException;
  }

  /**
   * Log an event entry.
   *
   * @param context      context
   * @param contentValue content
   */
  public static void logSelectContent(final Context context, final String contentValue)
  {
    final Bundle bundle = new Bundle();
    final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    bundle.putString("content", contentValue);
    // Firebase Analytics records a select_content event whose content parameter is the given
    // value.
    analytics.logEvent("select_content", bundle);
  }

  /**
   * Formats a time range through CalendarPreferences.formatRange().
   */
  private static String formatTimeRange(final Context context, final long startMillis, final long endMillis, final int flags) {
    return calendarPreferences.formatRange(context, startMillis, endMillis, flags);
  }

  /**
   * Returns null when no package with that name is installed.
   */
  public static ApplicationInfo getApplicationInfoOrNull(final Context context, final String packageName) {
    ApplicationInfo applicationInfo;
    try {
      applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
    } catch (final PackageManager.NameNotFoundException e) {
      applicationInfo = null;
    }
    return applicationInfo;
  }

  public static int getColorCompat(final int colorId, final Context context)
  {
    // A null context yields 0, which as a color is fully transparent.
    if (context == null) {
      return 0;
    }
    // From API 23 the theme-aware overload is used, with a null theme.
    return AppUtils.isMarshmallowOrLater() ?
           context.getResources().getColor(colorId, null) :
           context.getResources().getColor(colorId);
  }

  public static String formatLogDate(final Date date)
  {
    // The output ends with a space, and a new formatter is built on every call.
    return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS ", Locale.getDefault()).format(date);
  }

  public static int getBackgroundColorForHour(final Context context)
  {
    if (backgroundColors == null) {
      loadThemeResources(context);
    }

    // The hour of day (0..23) is the index into the array; an undefined entry falls back to
    // defaultHourColor.
    int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    return backgroundColors.getColor(hourOfDay, defaultHourColor);
  }

  public static String getTimestamp()
  {
    // Unlike formatLogDate, the year is left out; the output also ends with a space.
    return new SimpleDateFormat("dd.MM HH:mm:ss.SSS ", Locale.getDefault()).format(new Date());
  }

  // Formats a date or a time range according to the local conventions.
  public static String formatDateTimeRange(final long begin, final long end, final long date, final String tz, final boolean allDay, final Context context)
  {
    final String dateRange;
    final int flags = DateFormat.is24HourFormat(context) ?
                      DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR :
                      DateUtils.FORMAT_SHOW_TIME;

    final Time time = new Time(tz);
    time.set(date);

    if (allDay) {
      final String tzAllDay = Time.TIMEZONE_UTC;
      // All-day bounds are UTC midnights; converting them to the same wall-clock time in the local
      // zone lets isSameDay and relativeDayCode compare them with local days.
      final long beginTime = AppUtils.fromUtcMillis(begin);
      final long endTime = AppUtils.fromUtcMillis(end);
      final boolean sameDay = AppUtils.isSameDay(beginTime, endTime, time.gmtoff);
      if (sameDay) {
        final int days = AppUtils.relativeDayCode(beginTime, date, time.gmtoff);
        if (1 == days) {//TODAY
          dateRange = context.getResources().getString(R.string.today);
        }
        else {
          if (2 == days) {//TOMORROW
            dateRange = context.getResources().getString(R.string.tomorrow);
          }
          else {//OTHER DAY
            dateRange = null;
          }
        }
      }
      else {//MORE DAYS
        dateRange = null;
      }
      // Formatting the raw bounds in UTC shows each UTC midnight as its own calendar day.
      return dateRange != null ? dateRange : DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50), Locale.getDefault()), begin, end,
                                                                       DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE, tzAllDay).toString();
    }

    final boolean sameDay = AppUtils.isSameDay(begin, end, time.gmtoff);
    if (sameDay) {

      // Only the time part, in 12- or 24-hour form as the device setting chooses.
      final String startTimeString = AppUtils.formatTimeRange(context, begin, end, flags);
      final int days = AppUtils.relativeDayCode(begin, date, time.gmtoff);
      switch (days) {
        case 1: {//TODAY
          dateRange = context.getResources().getString(R.string.today_at_time_fmt, startTimeString);
          break;
        }
        case 2: {//TOMORROW
          dateRange = context.getResources().getString(R.string.tomorrow_at_time_fmt, startTimeString);
          break;
        }
        default: {//OTHER DAY
          // The date part is formatted without time flags and then joined with the time string by
          // the date_time_fmt resource.
          dateRange = context.getResources().getString(R.string.date_time_fmt, AppUtils.formatTimeRange(context, begin, end,
                                                                                                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE),
                                                       startTimeString);
          break;
        }
      }
    }
    else {
      // For a range that crosses days, a single call shows the weekday, date and time at both
      // ends, with the month and weekday abbreviated.
      dateRange = AppUtils.formatTimeRange(context, begin, end,
                                             DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | flags |
                                             DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }
    return dateRange;
  }

  /**
   * Gets the short display name of a timezone.
   *
   * @param time the time to get the timezone display name for. Normally the
   *             display timezone.
   * @param currentTimezone the current timezone
   * @param homeTimezone the home timezone to compare the current timezone against
   * @return null if both timezones are equal, the current timezone id if it is
   *         GMT or unknown, otherwise the timezone's display name.
   */
  public static String getTimeZoneName(final long time, final String currentTimezone, final String homeTimezone)
  {
    if (!TextUtils.equals(currentTimezone, homeTimezone)) {
      final TimeZone timeZone = TimeZone.getTimeZone(currentTimezone);
      // Use the display name only if the time zone is not GMT.
      if (timeZone == null || timeZone.getID().equals("GMT")) {
        return currentTimezone;
      }

      // Get the displayname for the timezone exactly at the specified
      // time. This will indicate if we're in daylight time or standard
      // time
      final Time t = new Time(currentTimezone);
      t.set(time);
      // The isDst of a Time set to the given instant chooses the daylight or standard short name,
      // for example CEST rather than CET.
      final String timezoneDisplayName = timeZone.getDisplayName(t.isDst != 0, TimeZone.SHORT);
      return timezoneDisplayName;
    }
    return null;
  }

    public static Drawable getDrawableCompat(final int resource, final Context context) {
      // A null context yields null rather than throwing.
      if (context == null) {
        return null;
      }
        return AppUtils.isLollipopOrLater() ?
               context.getResources().getDrawable(resource, null) :
               context.getResources().getDrawable(resource);
    }
}
