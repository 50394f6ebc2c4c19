// Stand-in for Play Games (play-services-games): status codes of the games calls.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
    public static final int STATUS_REAL_TIME_ROOM_NOT_JOINED = 7004;
}
