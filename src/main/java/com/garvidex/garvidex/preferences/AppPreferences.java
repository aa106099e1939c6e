/*
 * Wraps the app's default SharedPreferences file in static getter and setter pairs, one key per
 * setting, so callers read and write settings by method rather than by key string. Every method
 * fetches the default SharedPreferences for the given Context on each call and keeps no state of
 * its own; the only shared state is the preferences file itself. Setters use apply(), which
 * updates the in-memory map at once and writes to disk in the background, so a getter called right
 * after a setter in the same process already sees the new value. Getters return a default for each
 * key when it is absent, and a few derive values: B020 is stored as text and parsed to an int, and
 * AK01 and AK02 hold indexes that map to delay values. Parameter order varies: some methods take
 * the Context first and others take it last, so check each signature before calling.
 */
package com.garvidex.garvidex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;

import androidx.preference.PreferenceManager;

import com.garvidex.garvidex.premium.R;

/**
 * Declared final, so it cannot be subclassed. It has no fields, and every member is a static
 * accessor that takes a Context to reach the default preferences file.
 */
public final class AppPreferences {

    /**
     * Stores an int under A04 with apply(). getOptionA04 reads it back and falls back to -1 when
     * the key has never been written.
     */
    public static void setOptionA04(int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("A04", value).apply();
    }

    public static int getOptionA04(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences.getInt throws ClassCastException when A04 holds a value of another
        // type, such as a string or a boolean. The catch turns that case, and any other exception,
        // into -1, so callers cannot tell a wrong type from an absent key.
        try {
            return sp.getInt("A04", -1);
        } catch(Exception e) {
            return -1;
        }
    }

    /**
     * Takes the Context first and the value second, unlike most setters in this class.
     */
    public static void setOptionP456(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("P456", value).apply();
    }

    /**
     * Returns false until P456 has been written.
     */
    public static boolean isOptionP456(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("P456", false);
    }

    /**
     * Writes the flag under key PK59, not under a key that matches the method name. Keep the
     * setter and isVolumeLevelsSaved on the same string if either changes.
     */
    public static void setVolumeLevelsSaved(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PK59", value).apply();
    }

    /**
     * Reads PK59 and returns false when it is absent, so nothing counts as saved until
     * setVolumeLevelsSaved(context, true) has run.
     */
    public static boolean isVolumeLevelsSaved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PK59", false);
    }

    /**
     * Writes the flag under key P789, which isRingerStateSaved reads back.
     */
    public static void setRingerStateSaved(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("P789", value).apply();
    }

    /**
     * Returns false until setRingerStateSaved has stored true under P789.
     */
    public static boolean isRingerStateSaved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("P789", false);
    }

    /**
     * Writes key PP1; the matching getter isOptionPp1 reads the same string.
     */
    public static void setOptionPp1(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PP1", value).apply();
    }

    public static boolean isOptionPp1(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PP1", false);
    }

    /**
     * Stores the boolean under Q01 with apply(), with the Context as the first parameter.
     */
    public static void setOptionQ01(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Q01", value).apply();
    }

    /**
     * Returns false when P124 is absent. Its setter takes the value first and the Context second.
     */
    public static boolean isOptionP124(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("P124", false);
    }

    public static void setOptionP124(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("P124", value).apply();
    }

    /**
     * Reads key KK69 and returns false until setMusicVolumeSaved has written true.
     */
    public static boolean isMusicVolumeSaved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("KK69", false);
    }

    public static void setMusicVolumeSaved(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KK69", value).apply();
    }

    /**
     * Returns the raw string under XY35, or "exclude" when unset. The string is not checked
     * against any fixed set of modes, so callers must handle unexpected text themselves.
     */
    public static String getExcludeMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("XY35", "exclude");
    }

    /**
     * Stores any string as given, including an empty one. A stored empty string is returned as-is
     * and does not bring back the "exclude" default.
     */
    public static void setExcludeMode(String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("XY35", value).apply();
    }

    /**
     * Returns the text under XY3, or the literal "DND silent include" when the key has never been
     * written.
     */
    public static String getDndIncludeText(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("XY3", "DND silent include");
    }

    public static void setDndIncludeText(String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("XY3", value).apply();
    }

    public static boolean isOptionA03(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A03", false);
    }

    /**
     * Stores a long under VB123. getOptionVb123 uses -1 as its "not set" value.
     */
    public static void setOptionVb123(long value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("VB123", value).apply();
    }

    /**
     * Returns -1 when VB123 is absent. A stored -1 cannot be told apart from an absent key.
     */
    public static long getOptionVb123(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("VB123", -1);
    }

    /**
     * Read-only accessor with a default of 100 when W763 is absent.
     */
    public static int getOptionW763(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("W763", 100);
    }

    /**
     * Returns 2 when A09 has never been stored.
     */
    public static int getOptionA09(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("A09", 2);
    }

    public static void setOptionA09(int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("A09", value).apply();
    }

    /**
     * Returns 0 when A51 is absent, so a stored 0 and an unset key read the same.
     */
    public static long getOptionA51(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("A51", 0);
    }

    public static void setOptionA51(long value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("A51", value).apply();
    }

    public static void setOptionA36(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A36", value).apply();
    }

    public static boolean isOptionA36(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A36", false);
    }

    /**
     * Returns "persona" when A49 is unset. A48 uses the same default string under a separate key.
     */
    public static String getOptionA49(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("A49", "persona");
    }

    public static void setOptionA49(String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("A49", value).apply();
    }

    /**
     * Writes the int under key A17, which getSavedRingerMode reads back.
     */
    public static void setSavedRingerMode(int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("A17", value).apply();
    }

    /**
     * Returns 2 from key A17 when nothing has been stored.
     */
    public static int getSavedRingerMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("A17", 2);
    }

    /**
     * Unlike most boolean keys here, A8126 defaults to true, so the option counts as on until it
     * is explicitly set to false.
     */
    public static boolean isOptionA8126(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A8126", true);
    }

    public static void setOptionA8126(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A8126", value).apply();
    }

    /**
     * Returns false until A4147 has been written.
     */
    public static boolean isOptionA4147(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A4147", false);
    }

    public static void setOptionA4147(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A4147", value).apply();
    }

    public static void setOptionX50(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("X50", value).apply();
    }

    public static boolean isOptionX50(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("X50", false);
    }

    /**
     * Parses the string stored under B020, defaulting to "1". For example, "1" gives 1 and returns
     * false, while "3" gives 3 and returns true. A non-numeric stored string makes
     * Integer.parseInt throw NumberFormatException, which this method does not catch.
     */
    public static boolean isMultiRingMode(Context context) {
        int ringSystem = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("B020", "1"));
        return ringSystem > 1;
    }

    /**
     * Same parse as isMultiRingMode, with the same "1" default, but returns the number itself. For
     * example, "2" returns 2.
     */
    public static int getOptionB020(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("B020", "1"));
    }

    /**
     * The default is built by string concatenation, so an unset A44 returns the text "-1", not a
     * number.
     */
    public static String getOptionA44(Context context) {
        int id = -1;
        return PreferenceManager.getDefaultSharedPreferences(context).getString("A44", ""+id);
    }

    /**
     * Stores the value as a string. getOptionA44 returns it unchanged, and callers compare or
     * parse it themselves.
     */
    public static void setOptionA44(String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("A44", value).apply();
    }

    /**
     * Writes key A410, which isOptionA410 reads back with a default of false.
     */
    public static void setOptionA410(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A410", value).apply();
    }

    public static boolean isOptionA410(Context context) {
        // Read back by the call receiver: true once the ringing call was answered (off-hook).
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A410", false);
    }

    /**
     * Takes the Context first and the value second.
     */
    public static void setOptionFr89(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FR89", value).apply();
    }

    /**
     * FR89 defaults to true when the key is absent.
     */
    public static boolean isOptionFr89(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("FR89", true);
    }

    /**
     * Returns false until KT02 has been written.
     */
    public static boolean isOptionKt02(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("KT02", false);
    }

    public static void setOptionKt02(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KT02", value).apply();
    }

    /**
     * Returns 250 when KT01 has never been stored.
     */
    public static int getOptionKt01(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("KT01", 250);
    }

    public static void setOptionKt01(int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("KT01", value).apply();
    }

    /**
     * Y42 defaults to true. Its setter takes the Context first.
     */
    public static boolean isOptionY42(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Y42", true);
    }

    public static void setOptionY42(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Y42", value).apply();
    }

    /**
     * K421 defaults to true until setOptionK421 stores false.
     */
    public static boolean isOptionK421(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("K421", true);
    }

    public static void setOptionK421(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("K421", value).apply();
    }

    /**
     * A8636 defaults to true when absent.
     */
    public static boolean isOptionA8636(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A8636", true);
    }

    public static void setOptionA8636(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A8636", value).apply();
    }

    /**
     * Read-only accessor; A1278 defaults to true.
     */
    public static boolean isOptionA1278(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A1278", true);
    }

    /**
     * Returns false when A11 has not been written.
     */
    public static boolean isOptionA11(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A11", false);
    }

    public static void setOptionA11(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A11", value).apply();
    }

    /**
     * Stores an int under A16. getOptionA16 falls back to 3 when the key is absent.
     */
    public static void setOptionA16(int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("A16", value).apply();
    }

    /**
     * Returns 3 when A16 has never been written. A10 uses the same default under its own key.
     */
    public static int getOptionA16(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("A16", 3);
    }

    /**
     * Read-only accessor; A19 defaults to false.
     */
    public static boolean isOptionA19(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A19", false);
    }

    public static void setOptionA29(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A29", value).apply();
    }

    /**
     * A29 defaults to true when absent.
     */
    public static boolean isOptionA29(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A29", true);
    }

    public static void setOptionA10(int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("A10", value).apply();
    }

    /**
     * Returns 3 when A10 is unset.
     */
    public static int getOptionA10(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("A10", 3);
    }

    /**
     * The A22, A25, A24, A26, A28, A34 and A35 pairs below all store booleans that default to
     * false.
     */
    public static boolean isOptionA22(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A22", false);
    }

    public static void setOptionA22(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A22", value).apply();
    }

    public static boolean isOptionA25(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A25", false);
    }

    public static void setOptionA25(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A25", value).apply();
    }

    public static boolean isOptionA24(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A24", false);
    }

    public static void setOptionA24(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A24", value).apply();
    }

    public static boolean isOptionA26(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A26", false);
    }

    public static void setOptionA26(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A26", value).apply();
    }

    public static boolean isOptionA28(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A28", false);
    }

    public static void setOptionA28(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A28", value).apply();
    }

    public static boolean isOptionA34(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A34", false);
    }

    public static void setOptionA34(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A34", value).apply();
    }

    public static  boolean isOptionA35(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A35", false);
    }

    public static void setOptionA35(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A35", value).apply();
    }

    /**
     * Reads A45 with a default of false. The matching setter, setOptionA45, takes the Context
     * first.
     */
    public static boolean isOptionA45(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("A45", false);
    }

    /**
     * Read-only accessor; A46 defaults to false.
     */
    public static boolean isOptionA46(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A46", false);
    }

    /**
     * Read-only accessor; A47 defaults to false.
     */
    public static boolean isOptionA47(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A47", false);
    }

    public static void setOptionA45(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A45", value).apply();
    }

    /**
     * Read-only accessor under key WE52, default false.
     */
    public static boolean isOptionWe52(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("WE52", false);
    }

    /**
     * Read-only accessor under key WW52, default true.
     */
    public static boolean isWw52Enabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("WW52", true);
    }

    /**
     * Returns a boxed Boolean built from the primitive getBoolean result, so the value is never
     * null.
     */
    public static Boolean getOptionA50(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A50", false);
    }

    public static void setOptionA50(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A50", value).apply();
    }

    public static void setOptionA4141(boolean value, Context context) {
        // This setter writes key A4141, the same key isOptionA4141 reads, with a default of true
        // when the key is absent.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A4141", value).apply();
    }

    public static boolean isOptionA4141(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A4141", true);
    }

    /**
     * Returns false until A058 has been written.
     */
    public static boolean isOptionA058(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A058", false);
    }

    public static void setOptionA058(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A058", value).apply();
    }

    /**
     * Read-only accessor; A0656 defaults to false.
     */
    public static boolean isOptionA0656(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A0656", false);
    }

    /**
     * Stores the boolean under A147, which isOptionA147 reads back with a default of false.
     */
    public static void setOptionA147(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A147", value).apply();
    }

    public static boolean isOptionA147(Context context) {
        // The PRO include-keyword rule of the calendar events; the trial reset turns it off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A147", false);
    }

    /**
     * Writes the string under A49HN, a separate key from A49.
     */
    public static void setOptionA49Hn(String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("A49HN", value).apply();
    }

    /**
     * Returns "nomeEvento" when A49HN is unset. X29 uses the same default string.
     */
    public static String getOptionA49Hn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("A49HN", "nomeEvento");
    }

    /**
     * Stores the text under key X29, which getEventName reads.
     */
    public static void setEventName(String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("X29", value).apply();
    }

    /**
     * Returns "nomeEvento" when X29 has never been written.
     */
    public static String getEventName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("X29", "nomeEvento");
    }

    public static void setOptionAb42(int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("AB42", value).apply();
    }

    /**
     * Returns 0 when AB42 is absent.
     */
    public static int getOptionAb42(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("AB42", 0);
    }

    public static void setOptionAb43(long value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("AB43", value).apply();
    }

    /**
     * Returns 0L when AB43 is absent.
     */
    public static long getOptionAb43(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("AB43", 0);
    }

    /**
     * Stores the index that getRoundRobinDelayAlt maps to a delay value.
     */
    public static void setOptionAk01(int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("AK01", value).apply();
    }

    /**
     * Returns the raw stored index, default 2, not the mapped delay. Use getRoundRobinDelayAlt to
     * get the delay.
     */
    public static int getOptionAk01(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("AK01", 2);
    }

    // Maps the stored AK01 index to its delay; unknown indexes fall back to 15.
    public static int getRoundRobinDelayAlt(Context context) {
        // Reads AK01 with the same default of 2 as getOptionAk01, so an unset key goes through
        // case 2 and returns 15.
        int interval = PreferenceManager.getDefaultSharedPreferences(context).getInt("AK01", 2);
        // For example, a stored index of 4 returns 30, and an index of 7 or -1 takes the default
        // branch and returns 15.
        switch (interval) {
            case 0:  return 5;
            case 1:  return 10;
            case 3:  return 20;
            case 4:  return 30;
            case 5:  return 60;
            case 2:
            default: return 15;
        }
    }

    /**
     * Stores the index that getRoundRobinDelay maps to a delay value.
     */
    public static void setOptionAk02(int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("AK02", value).apply();
    }

    /**
     * Returns the raw AK02 index, default 2, not the mapped delay.
     */
    public static int getOptionAk02(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("AK02", 2);
    }

    // Maps the stored AK02 index to its delay; unknown indexes fall back to 15.
    public static int getRoundRobinDelay(Context context) {
        // Uses the same default of 2 as getOptionAk02, so with nothing stored the method returns
        // 15.
        int interval = PreferenceManager.getDefaultSharedPreferences(context).getInt("AK02", 2);
        // Same table as getRoundRobinDelayAlt, but read from AK02. For example, index 0 gives 5
        // and index 5 gives 60.
        switch (interval) {
            case 0:  return 5;
            case 1:  return 10;
            case 3:  return 20;
            case 4:  return 30;
            case 5:  return 60;
            case 2:
            default: return 15;
        }
    }

    /**
     * A37 defaults to true. A37F is a separate key with a default of false.
     */
    public static boolean isOptionA37(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A37", true);
    }

    public static void setOptionA37(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A37", value).apply();
    }

    /**
     * Reads key A37F, which is distinct from A37 despite the similar method name.
     */
    public static boolean isOptionA37f(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A37F", false);
    }

    public static void setOptionA37f(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("A37F", value).apply();
    }

    /**
     * Read-only accessor; A06 defaults to false.
     */
    public static boolean isOptionA06(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A06", false);
    }

    /**
     * The key string contains a hyphen, "A08-bis", and must be written exactly that way wherever
     * the same setting is stored; it defaults to true.
     */
    public static boolean isOptionA08Bis(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A08-bis", true);
    }

    /**
     * Read-only accessor; A486 defaults to false.
     */
    public static boolean isOptionA486(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A486", false);
    }

    public static void setOptionZu99(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ZU99", value).apply();
    }

    public static boolean isOptionZu99(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ZU99", false);
    }

    public static void setOptionZu19(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ZU19", value).apply();
    }

    public static boolean isOptionZu19(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ZU19", false);
    }

    public static void setOptionZu09(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ZU09", value).apply();
    }

    public static boolean isOptionZu09(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ZU09", false);
    }

    /**
     * Takes a boxed Boolean that is unboxed for putBoolean. A null argument throws
     * NullPointerException before anything is written.
     */
    public static void setOptionC01(Boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("C01", value).apply();
    }

    /**
     * Returns the boxed result of getBoolean, which is false when C01 is absent and never null.
     */
    public static Boolean getOptionC01(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("C01", false);
    }

    /**
     * As with C01, a null Boolean throws NullPointerException during unboxing.
     */
    public static void setOptionC02(Boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("C02", value).apply();
    }

    public static Boolean getOptionC02(Context context) {
        SharedPreferences sp;
        // Only fetching the preferences is inside the try. An exception there is logged and
        // reported as false, the same value as an absent key.
        try {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        // getBoolean runs outside the try, so a non-boolean value stored under C02 throws
        // ClassCastException to the caller.
        return sp.getBoolean("C02", false);
    }

    /**
     * A null value throws NullPointerException when it is unboxed for putBoolean.
     */
    public static void setOptionCe01(Boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("CE01", value).apply();
    }
    public static Boolean getOptionCe01(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CE01", false);
    }

    /**
     * Returns false until Z01 has been written.
     */
    public static boolean isOptionZ01(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Z01", false);
    }

    public static void setOptionZ01(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Z01", value).apply();
    }

    /**
     * Returns false until B01 has been written.
     */
    public static boolean isOptionB01(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("B01", false);
    }

    public static void setOptionB01(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("B01", value).apply();
    }

    /**
     * Reads key B06 and returns 2 when nothing has been stored.
     */
    public static int getSavedInterruptionFilter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("B06", 2);
    }

    public static void setSavedInterruptionFilter(int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("B06", value).apply();
    }

    /**
     * The default is read from the string resource on every call, so it follows the current
     * resources until A23 is written. After that, the stored text is returned instead.
     */
    public static String getSmsBody(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("A23", context.getString(R.string.string_corpo_sms));
    }

    /**
     * Stores the SMS text under key A23. An empty string is kept as-is and does not restore the
     * resource default.
     */
    public static void setSmsBody(String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("A23", value).apply();
    }

    /**
     * Read-only accessor that returns the number as text, "102" by default. Callers must parse it
     * themselves.
     */
    public static String getOptionL01(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("L01", "102");
    }

    /**
     * Also returns a numeric value as text, "5" by default, left for callers to parse.
     */
    public static String getOptionL02(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("L02", "5");
    }

    /**
     * Takes the Context first. The flag is stored under AT78.
     */
    public static void setOptionAt78(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("AT78", value).apply();
    }

    public static boolean isOptionAt78(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AT78", false);
    }

    /**
     * Stores the string under A48. getOptionA48 falls back to "persona" when the key is absent.
     */
    public static void setOptionA48(String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("A48", value).apply();
    }

    public static String getOptionA48(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("A48", "persona");
    }

    /**
     * Falls back to the system default ringtone URI, as a string, when X01 has not been written.
     */
    public static String getRingtoneUri(Context context) {
        // The default URI is looked up on every call, even when X01 already holds a value.
        String defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
        return PreferenceManager.getDefaultSharedPreferences(context).getString("X01", defaultUri);
    }

    /**
     * Stores the URI string under X01 as given. Once it is written, the system default is no
     * longer used.
     */
    public static void setRingtoneUri(String uri, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("X01", uri).apply();
    }

    /**
     * Returns 0L until a start time has been stored.
     */
    public static long getWidgetRoundTimeStart(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("widget_round_time_start", 0L);
    }

    public static void setWidgetRoundTimeStart(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("widget_round_time_start", value).apply();
    }

    /**
     * Returns false until widget_round_audio_mode has been written.
     */
    public static boolean isWidgetRoundAudioMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("widget_round_audio_mode", false);
    }

    public static void setWidgetRoundAudioMode(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("widget_round_audio_mode", value).apply();
    }

    public static long getWidgetRoundTimeEnd(Context context) {
        // 0L is returned until an end time has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("widget_round_time_end", 0L);
    }

    public static void setWidgetRoundTimeEnd(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("widget_round_time_end", value).apply();
    }

    /**
     * Read-only accessor under key K010, default false.
     */
    public static boolean isMissedCallBlockEnabled(Context context) {
        // PRO setting K010: hide the system's missed-call notification.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("K010", false);
    }

    /**
     * Read-only accessor under key A21, default false.
     */
    public static boolean isRespondSmsEnabled(Context context) {
        // PRO setting A21: answer a blocked caller with the SMS text A23.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("A21", false);
    }

    /**
     * VM01 defaults to true, so the value stays true until setVolumeMonitorEnabled(false, ...) is
     * called.
     */
    public static boolean isVolumeMonitorEnabled(Context context) {
        // The ringer-change receiver ignores changes while the call handling turns this off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("VM01", true);
    }

    public static void setVolumeMonitorEnabled(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("VM01", value).apply();
    }

    /**
     * Read-only accessor under key SM01, default false.
     */
    public static boolean isManualSmsEnabled(Context context) {
        // Whether SMS from whitelisted senders are let through during a quick start.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SM01", false);
    }

    /**
     * Writes key SP01 with apply(). The key is stored under its own name and is separate from
     * SM01.
     */
    public static void setSmsPending(boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SP01", value).apply();
    }

    public static int getSavedRingVolume(Context context) {
        // -1 means Z02 has never been written. Callers must treat it as "nothing saved" rather than
        // as a volume.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("Z02", -1);
    }

    public static void setSavedRingVolume(int volume, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Z02", volume).apply();
    }

    /**
     * Returns -1 when Z03 has never been written, so -1 again means that no music volume is
     * stored.
     */
    public static int getSavedMusicVolume(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("Z03", -1);
    }

    public static void setSavedMusicVolume(int volume, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Z03", volume).apply();
    }

    /**
     * The caller supplies the default, so an unset Z33 returns defSubId unchanged, whatever value
     * is passed.
     */
    public static int getSlotZ33(int defSubId, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("Z33", defSubId);
    }

    /**
     * Stores the int under Z33. Once written, it replaces whatever default the caller later passes
     * to getSlotZ33.
     */
    public static void setSlotZ33(int slotZ33, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Z33", slotZ33).apply();
    }

    /**
     * Returns -1 when QS12 is absent. A stored value and -1 must be told apart before it is used
     * as a volume.
     */
    public static int getSavedNotificationVolume(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("QS12", -1);
    }

    public static void setSavedNotificationVolume(int volume, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("QS12", volume).apply();
    }

    /**
     * Returns -1 when W02 is absent, which follows the same "nothing saved" rule as the other
     * saved volumes.
     */
    public static int getSavedSystemVolume(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("W02", -1);
    }

    public static void setSavedSystemVolume(int volume, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("W02", volume).apply();
    }

    /** Microsoft Graph service root; by default the local /me server (R.string.graph_service_root). */
    public static String getGraphServiceRoot(Context context) {
        // The resource string is resolved on each call and used only when GR01 has not been
        // written. A stored GR01 value always takes precedence.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("GR01", context.getString(R.string.graph_service_root));
    }
}
