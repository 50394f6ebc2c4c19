// Stand-in for Play Games real-time multiplayer: how to create or join a room.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public final class RoomConfig {

    public static final class Builder {
        private final RoomUpdateListener roomUpdateListener;
        private RoomStatusUpdateListener roomStatusUpdateListener;
        private RealTimeMessageReceivedListener messageReceivedListener;
        private final ArrayList<String> invitees = new ArrayList<>();
        private Bundle autoMatchCriteria;
        private String invitationId;
        private int variant = -1;

        private Builder(RoomUpdateListener listener) {
            roomUpdateListener = listener;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            if (playerIds != null) invitees.addAll(playerIds);
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            autoMatchCriteria = criteria;
            return this;
        }

        public Builder setInvitationIdToAccept(String id) {
            invitationId = id;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            roomStatusUpdateListener = listener;
            return this;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            messageReceivedListener = listener;
            return this;
        }

        public Builder setVariant(int variant) {
            this.variant = variant;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }

    /**
     * These fields are package-private and have no getters here, while the public RoomConfig
     * exposes them through getters such as getInvitationId and getVariant.
     */
    final RoomUpdateListener roomUpdateListener;
    final RoomStatusUpdateListener roomStatusUpdateListener;
    final RealTimeMessageReceivedListener messageReceivedListener;
    final ArrayList<String> invitees;
    final Bundle autoMatchCriteria;
    final String invitationId;
    final int variant;

    private RoomConfig(Builder b) {
        roomUpdateListener = b.roomUpdateListener;
        roomStatusUpdateListener = b.roomStatusUpdateListener;
        messageReceivedListener = b.messageReceivedListener;
        invitees = new ArrayList<>(b.invitees);
        autoMatchCriteria = b.autoMatchCriteria;
        invitationId = b.invitationId;
        variant = b.variant;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle b = new Bundle();
        b.putInt("min_automatch_players", minAutoMatchPlayers);
        b.putInt("max_automatch_players", maxAutoMatchPlayers);
        b.putLong("exclusive_bit_mask", exclusiveBitMask);
        return b;
    }
}
