package com.garvidex.garvidex.utility;

public final class StringUtil {

    /**
     * True for null and for a text of length 0.
     */
    public static boolean isEmpty(final CharSequence text) {
        // Null is checked first, so length() is never called on a null text.
        return text == null || text.length() == 0;
    }
}
