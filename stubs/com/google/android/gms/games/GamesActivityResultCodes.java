// Stand-in for Play Games (play-services-games): result codes of the games screens.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
    public static final int RESULT_LEFT_ROOM = 10005;
}
