// Stand-in for Play Games player stats: a session is counted each time a player's stats are
// loaded in this process; the player has played today.
package com.google.android.gms.games.stats;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;

public final class Stats {

    public interface LoadPlayerStatsResult extends Result {
        PlayerStats getPlayerStats();
    }

    private final Map<String, Integer> sessions = new HashMap<>();

    public Stats() {
    }

    /**
     * Ignores forceReload, always succeeds and adds one session per call (1, then 2), unlike Play
     * Games, which loads the stats from its servers.
     */
    public synchronized PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload) {
        String playerId = Games.Players.getCurrentPlayerId(client);
        Integer n = sessions.get(playerId);
        n = n == null ? 1 : n + 1;
        sessions.put(playerId, n);
        final PlayerStats stats = new PlayerStats(n);
        return new PendingResult<LoadPlayerStatsResult>(new LoadPlayerStatsResult() {
            @Override
            public PlayerStats getPlayerStats() {
                return stats;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }
}
