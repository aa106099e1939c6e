/*
 * Sends log messages to Logcat, to a text file in the app's data directory and, for errors, to
 * Crashlytics. File output goes through appendLogAsync, which starts a new thread per message to
 * run LogWriter. writeLog appends one line with LogWriter's prefix, and it calls trimLogFile first
 * so the file cannot keep growing past its size limit.
 */
package com.garvidex.garvidex.utility;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class AppLogger {

    /**
     * Deletes the whole log rather than shortening it once it passes 1,000,000 bytes, so the next
     * write starts a fresh file; any failure here is swallowed.
     */
    static void trimLogFile(Context context) {
        try {
            String appPath = context.getApplicationInfo().dataDir;
            File log = new File(appPath + "/Garvidex_Log.txt");
            if (log.exists() && log.length() > 1000000) {
                log.delete();
            }
        } catch (Exception e) {
        }
    }

    public static void logError(Context context, String method, String message, Throwable throwable, boolean writeToCloudLog) {
        // A null throwable is replaced so the message text and the Crashlytics recording below
        // have an exception to use.
        if(throwable == null)
            throwable = new Exception("Error without exception");
        Log.i("Garvidex", "GARVIDEX=> ERROR: " + method + ": " + message + " -> " + throwable.getMessage());
        // The local file gets the error line only when writeToCloudLog is true; Logcat and
        // Crashlytics receive it in both cases.
        if(writeToCloudLog) {
            AppLogger.appendLogAsync(context, "ERROR: " + method + ": " + message + " -> " + throwable.getMessage());
        }
        FirebaseCrashlytics.getInstance().log(method + ": " + message);
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public static void logInfo(Context context, String method, String message) {
        Log.i("Garvidex", "GARVIDEX=> INFO: " + method + ": " + message);
        AppLogger.appendLogAsync(context, "INFO: " + method + ": " + message);
    }

    // Appends a line to the local log file, creating the file if needed
    static void writeLog(Context context, String text) {
        try {
            // Because trimming runs first, a file over the limit is deleted and then recreated
            // just below, so that write starts a new log.
            trimLogFile(context);
            File log = new File(context.getApplicationInfo().dataDir + "/Garvidex_Log.txt");
            if (!log.exists()) {
                Log.i("Garvidex", "File created ");
                log.createNewFile();
            }
            // The true flag opens the file in append mode, so existing lines are kept.
            BufferedWriter buf = new BufferedWriter(new FileWriter(log, true));
            buf.write(LogWriter.getLogLinePrefix() + text);
            buf.newLine();
            buf.flush();
            buf.close();
        } catch (Exception e) {
        }
    }

    private static void appendLogAsync(Context context, String text) {
        // The lock covers only creating and starting the thread; the file write itself runs on the
        // new thread after this method returns.
        synchronized (AppLogger.class) {
            new Thread(new LogWriter(context, text)).start();
        }
    }
}
