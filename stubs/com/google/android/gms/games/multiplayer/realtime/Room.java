// Stand-in for Play Games real-time multiplayer: a room of this process (RealTimeMultiplayer).
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public final class Room {
    private final String roomId;
    private final int variant;
    final ArrayList<Participant> participants = new ArrayList<>();

    Room(String roomId, int variant) {
        this.roomId = roomId;
        this.variant = variant;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getVariant() {
        return variant;
    }

    public synchronized ArrayList<Participant> getParticipants() {
        return new ArrayList<>(participants);
    }

    public synchronized int getParticipantStatus(String participantId) {
        for (Participant p : participants)
            if (p.getParticipantId().equals(participantId)) return p.getStatus();
        // An id that is not in the room gives -1 in this stub, unlike Play Games, which throws
        // IllegalStateException.
        return -1;
    }

    public synchronized String getParticipantId(String playerId) {
        for (Participant p : participants)
            if (p.getPlayer().getPlayerId().equals(playerId)) return p.getParticipantId();
        return null;
    }

    @Override
    public String toString() {
        return "Room{" + roomId + ", variant=" + variant + ", " + participants.size() + " participants}";
    }
}
