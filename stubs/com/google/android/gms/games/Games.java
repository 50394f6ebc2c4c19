// Stand-in for Play Games (play-services-games, not served): the entry points the app uses. Every
// service keeps its data in this process (see each class).
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.stats.Stats;

public final class Games {
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Api<Object> API = new Api<>("Games.API");
    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Invitations Invitations = new Invitations();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();
    public static final Stats Stats = new Stats();

    private Games() {
    }
}
