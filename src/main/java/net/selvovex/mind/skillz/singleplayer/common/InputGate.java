/*
 * Rate-limits input across all callers through one static timestamp. A call is accepted only when
 * more than 200 ms have passed since the last accepted call. Rejected calls leave the timestamp
 * unchanged.
 */
package net.selvovex.mind.skillz.singleplayer.common;

public class InputGate {
    private static long lastAcceptedMillis = 0;

    /** Returns true at most once every 200ms */
    public static boolean isAllowed() {
        long now = System.currentTimeMillis();
        if (now - lastAcceptedMillis > 200) {
            lastAcceptedMillis = now;
            return true;
        }
        return false;
    }
}
