/*
 * Global debouncer: isIntervalElapsed accepts a call only if more than 200 ms have passed since
 * the last accepted one, across all callers.
 */
package net.selvovex.mind.skillz.singleplayer.helpers;

public class ClickThrottle {

    private static long lastClickTime = 0;

    public static boolean isIntervalElapsed() {
        long timeNow = System.currentTimeMillis();
        long dif = timeNow - lastClickTime;
        if (dif > 200) {
            lastClickTime = timeNow;
            return true;
        }
        return false;
    }

}
