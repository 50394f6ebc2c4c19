/*
 * Wraps one shared Handler for posting and cancelling delayed Runnables. The no-argument Handler
 * binds to the looper of the thread that first loads this class, so that thread must have a
 * looper, such as the main thread.
 */
package net.selvovex.mind.skillz.utils;

import android.os.Handler;

public class UiHandler {


    public final static Handler handler = new Handler();

    public static void postDelayed(Runnable runnable, long timeMillis) {
        handler.postDelayed(runnable, timeMillis);
    }

    public static void postDelayedSeconds(Runnable runnable, int seconds) {
        // The product is an int, so more than 2147483 seconds overflows before it widens to long.
        postDelayed(runnable, seconds * 1000);
    }

    public static void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public static void cancelAll() {
        try {
            // A null token removes every pending callback and message on the shared handler,
            // including ones posted by other callers.
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            Logger.logException(t, "Exception in removeAll in RHandler");
        }
    }

}
