// Stand-in for Play Games multiplayer: a player's place in a room of this process.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public final class Participant {
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_LEFT = 4;

    private final String participantId;
    private final Player player;
    private int status = STATUS_JOINED;

    public Participant(String participantId, Player player) {
        this.participantId = participantId;
        this.player = player;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getDisplayName() {
        return player.getDisplayName();
    }

    public int getStatus() {
        return status;
    }

    /** The stand-in's own: the room marks a participant that leaves. */
    public void setStatus(int status) {
        this.status = status;
    }

    public Player getPlayer() {
        return player;
    }
}
