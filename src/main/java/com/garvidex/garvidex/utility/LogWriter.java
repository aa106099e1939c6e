package com.garvidex.garvidex.utility;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes one line to the local log file off the calling thread (see AppLogger.appendLogAsync).
 */
public class LogWriter implements Runnable {

    private final Context context;
    private final String text;

    public LogWriter(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    /**
     * The start of every log line: the time it was written.
     */
    static String getLogLinePrefix() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " ";
    }

    @Override
    public void run() {
        // The class lock keeps concurrent LogWriter runs from interleaving lines. It covers only
        // writes made through this class.
        synchronized (LogWriter.class) {
            AppLogger.writeLog(context, text);
        }
    }
}
