/*
 * Shares one Handler for delayed and cancellable posts.
 */
package net.selvovex.mind.skillz.utils;

import android.os.Handler;

public class MainHandler {

    /**
     * The no-argument constructor binds to the looper of the thread that first loads this class,
     * so that thread must have a looper.
     */
    public final static Handler handler = new Handler();

    public static void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public static void postDelayedSeconds(Runnable runnable, int seconds) {
        // The product is computed as int, which holds up to 2,147,483 seconds.
        handler.postDelayed(runnable, (seconds * 1000));
    }

    public static void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public static void cancelAll() {
        try {
            // A null token removes every pending post on this handler, whoever posted it.
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in removeAll in RHandler");
        }
    }
}
