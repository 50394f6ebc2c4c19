// Stand-in for Play Games leaderboards: the best score submitted per player and leaderboard is
// kept in this process; loading gives it back (no score before the first submission).
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;

public final class Leaderboards {

    public interface LoadPlayerScoreResult extends Result {
        LeaderboardScore getScore();
    }

    /** player id + leaderboard id -> best raw score */
    private final Map<String, Long> scores = new HashMap<>();

    public Leaderboards() {
    }

    /**
     * span and leaderboardCollection are ignored in this stub, so each player and leaderboard has
     * one best score, unlike the real service, which keeps scores per time span and collection.
     */
    public synchronized PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection) {
        final Long best = scores.get(Games.Players.getCurrentPlayerId(client) + "/" + leaderboardId);
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
            @Override
            public LeaderboardScore getScore() {
                return best == null ? null : new LeaderboardScore(best);
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        String key = Games.Players.getCurrentPlayerId(client) + "/" + leaderboardId;
        Long best = scores.get(key);
        // A higher score always counts as better here, while the real service follows each
        // leaderboard's configured order, which can favour lower scores.
        if (best == null || score > best) scores.put(key, score);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        Games.Players.getCurrentPlayerId(client);
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
    }
}
