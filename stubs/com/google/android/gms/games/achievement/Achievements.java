// Stand-in for Play Games achievements: steps and unlocks are kept per player in this process.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;

public final class Achievements {
    /** player id -> achievement id -> steps; an unlocked achievement holds at least 1. */
    private final Map<String, Map<String, Integer>> steps = new HashMap<>();

    public Achievements() {
    }

    public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
        Map<String, Integer> mine = mine(client);
        Integer old = mine.get(id);
        // Steps add up without any cap here, and no step count ever unlocks the achievement,
        // unlike the real service, which stops at the achievement's total and unlocks it there.
        mine.put(id, (old == null ? 0 : old) + numSteps);
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        Map<String, Integer> mine = mine(client);
        if (!mine.containsKey(id)) mine.put(id, 1);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        Games.Players.getCurrentPlayerId(client);
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    private Map<String, Integer> mine(GoogleApiClient client) {
        String playerId = Games.Players.getCurrentPlayerId(client);
        Map<String, Integer> mine = steps.get(playerId);
        if (mine == null) {
            mine = new HashMap<>();
            steps.put(playerId, mine);
        }
        return mine;
    }
}
