package com.garvidex.garvidex.utility;

import android.text.SpannableString;

import androidx.core.text.HtmlCompat;

/**
 * Turns a text written with simple HTML tags (bold, colour, line breaks) into the styled text that
 * dialogs and views show.
 */
public final class TextFormatter {

    public static SpannableString formatHtml(final CharSequence text) {
        // A null text goes through String.valueOf and comes out as the word "null"; legacy mode
        // puts a blank line between block elements.
        return new SpannableString(HtmlCompat.fromHtml(String.valueOf(text), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }
}
