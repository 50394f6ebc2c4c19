// Stand-in for Play Games (play-services-games): the signed-in local player. The player id is the
// account name the client signed in with; the display name is the part before '@'.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class Players {
    private final Map<String, Player> players = new HashMap<>();

    Players() {
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        return getCurrentPlayer(client).getPlayerId();
    }

    public synchronized Player getCurrentPlayer(GoogleApiClient client) {
        if (client == null || !client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        String account = client.getAccountName();
        Player player = players.get(account);
        if (player == null) {
            int at = account.indexOf('@');
            player = new Player(account, at > 0 ? account.substring(0, at) : account);
            players.put(account, player);
        }
        return player;
    }
}
