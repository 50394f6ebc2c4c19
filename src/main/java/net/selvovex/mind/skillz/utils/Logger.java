/*
 * Routes log lines to logcat and exceptions to an analytics tracker. isLoggingEnabled returns
 * false, so every logcat path is skipped. reportException still sends an exception hit with the
 * tag and message to the tracker from AppPreferences, whether it is called directly or through
 * logException as a non-fatal report.
 */
package net.selvovex.mind.skillz.utils;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.selvovex.mind.skillz.fonts.AppPreferences;

public class Logger {

    public static void logDebug(String tag, String msg) {

        if (isLoggingEnabled()) {

        }
    }

    public static void logError(String tag, String msg) {
        if (isLoggingEnabled()) {
            Log.e(tag, msg);
        }
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable tr) {
        if (isLoggingEnabled()) {
            Log.e(tag, msg, tr);
        }
    }

    public static void logThrowable(String msg, Throwable tr) {
        if (isLoggingEnabled()) {
            Log.e("E/AndroidRuntime me2", msg, tr);
        }
    }

    public static void logException(Throwable t, String tag) {
        reportException(t, tag, false);
    }


    public static void reportException(Throwable t, String tag, boolean fatal) {
        if (isLoggingEnabled()) {
            logErrorWithThrowable("E/AndroidRuntime me2", tag + " " + t, t);
        }

        // Errors while getting the tracker or sending the hit are swallowed, so reporting does not
        // throw back into the caller's catch block.
        try {
            Tracker tracker = AppPreferences.getTracker();
            HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
            builder.setDescription(tag + " " + t.getMessage());
            builder.setFatal(fatal);
            tracker.send(builder.build());
        } catch (Throwable ins) {
        }
    }

    public static void logTrace(String msg) {

        if (isLoggingEnabled()) {

        }
    }

    public static void logInfo(String tag, String msg) {
        if (isLoggingEnabled()) {

        }
    }

    public static void logWarning(String tag, String msg) {
        if (isLoggingEnabled()) {
            Log.w(tag, msg);
        }
    }


    /**
     * Constant false, which gates every Log call in this class.
     */
    private static boolean isLoggingEnabled() {
        return false;
    }
}
