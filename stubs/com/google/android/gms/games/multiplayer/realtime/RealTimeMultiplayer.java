// Stand-in for Play Games real-time multiplayer: rooms live in this process. Creating a room with
// auto-match criteria joins an open room of the same variant and size, or opens one; invited
// players get an Invitation and join with its id. Once every seat is taken the room connects;
// messages go to the participant named; a participant that leaves is marked LEFT and the others
// hear it, and when fewer than two remain they are disconnected from the room. Every callback
// comes on the main thread after the call, as from the real service.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RealTimeMultiplayer {

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    private static final class RoomState {
        final Room room;
        final int seats;
        final Bundle autoMatch;
        final Map<String, RoomConfig> configs = new HashMap<>();
        boolean connected;

        RoomState(Room room, int seats, Bundle autoMatch) {
            this.room = room;
            this.seats = seats;
            this.autoMatch = autoMatch;
        }
    }

    private final Map<String, RoomState> rooms = new HashMap<>();
    private final Map<String, String> invitationRooms = new HashMap<>();
    private int counter;

    public RealTimeMultiplayer() {
    }

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        Games.Players.getCurrentPlayerId(client);
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS_REAL_TIME")
                .putExtra("com.google.android.gms.games.MIN_SELECTIONS", minPlayers)
                .putExtra("com.google.android.gms.games.MAX_SELECTIONS", maxPlayers);
    }

    /**
     * minParticipantsToStart is ignored here and never reaches the intent, whereas the real
     * waiting room uses it to decide when the player may start.
     */
    public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
        Games.Players.getCurrentPlayerId(client);
        return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM")
                .putExtra("com.google.android.gms.games.ROOM_ID", room.getRoomId());
    }

    public synchronized void create(GoogleApiClient client, final RoomConfig config) {
        Player player = Games.Players.getCurrentPlayer(client);
        RoomState state = null;
        if (config.autoMatchCriteria != null && config.invitees.isEmpty())
            for (RoomState s : rooms.values())
                if (!s.connected && s.autoMatch != null && s.room.getVariant() == config.variant
                        && sameSize(s.autoMatch, config.autoMatchCriteria)
                        && s.room.getParticipantId(player.getPlayerId()) == null && joined(s).size() < s.seats) {
                    state = s;
                    break;
                }
        boolean opened = state == null;
        if (opened) {
            int autoMatched = config.autoMatchCriteria == null ? 0 : config.autoMatchCriteria.getInt("min_automatch_players");
            state = new RoomState(new Room("room_" + (++counter), config.variant), 1 + config.invitees.size() + autoMatched, config.autoMatchCriteria);
            rooms.put(state.room.getRoomId(), state);
        }
        final Participant me = seat(state, player, config);
        final Room room = state.room;
        post(new Runnable() {
            @Override
            public void run() {
                // The status is always STATUS_OK in this stub, whereas the real service can report
                // an error code to onRoomCreated.
                config.roomUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
            }
        });
        if (config.roomStatusUpdateListener != null) post(new Runnable() {
            @Override
            public void run() {
                if (config.autoMatchCriteria != null)
                    config.roomStatusUpdateListener.onRoomAutoMatching(room);
                else
                    config.roomStatusUpdateListener.onRoomConnecting(room);
            }
        });
        for (String invitee : config.invitees) {
            Invitation invitation = new Invitation("invitation_" + (++counter), me, config.variant);
            invitationRooms.put(invitation.getInvitationId(), room.getRoomId());
            Invitations.send(invitation, invitee);
        }
        joinedBy(state, me);
    }

    public synchronized void join(GoogleApiClient client, final RoomConfig config) {
        Player player = Games.Players.getCurrentPlayer(client);
        final RoomState state = rooms.get(invitationRooms.remove(config.invitationId));
        if (state == null || state.connected) {
            post(new Runnable() {
                @Override
                public void run() {
                    config.roomUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_REAL_TIME_ROOM_NOT_JOINED, null);
                }
            });
            return;
        }
        Invitations.remove(config.invitationId);
        Participant me = seat(state, player, config);
        post(new Runnable() {
            @Override
            public void run() {
                config.roomUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_OK, state.room);
            }
        });
        joinedBy(state, me);
    }

    public synchronized void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
        RoomState state = rooms.get(roomId);
        if (state != null) {
            Participant me = find(state, state.room.getParticipantId(Games.Players.getCurrentPlayerId(client)));
            if (me != null && me.getStatus() == Participant.STATUS_JOINED) {
                me.setStatus(Participant.STATUS_LEFT);
                final List<String> ids = Collections.singletonList(me.getParticipantId());
                final List<Participant> others = joined(state);
                final Room room = state.room;
                final boolean disconnect = state.connected && others.size() < 2;
                for (Participant p : others) {
                    final RoomStatusUpdateListener l = state.configs.get(p.getParticipantId()).roomStatusUpdateListener;
                    final String id = me.getParticipantId();
                    if (l != null) post(new Runnable() {
                        @Override
                        public void run() {
                            l.onPeerLeft(room, ids);
                            l.onPeersDisconnected(room, ids);
                            l.onP2PDisconnected(id);
                            if (disconnect) l.onDisconnectedFromRoom(room);
                        }
                    });
                }
                if (others.isEmpty()) {
                    rooms.remove(roomId);
                    for (String inv : new ArrayList<>(invitationRooms.keySet()))
                        if (roomId.equals(invitationRooms.get(inv))) {
                            invitationRooms.remove(inv);
                            Invitations.remove(inv);
                        }
                }
            }
        }
        if (listener != null) post(new Runnable() {
            @Override
            public void run() {
                listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
            }
        });
    }

    public synchronized int sendReliableMessage(GoogleApiClient client, final ReliableMessageSentCallback callback, byte[] messageData, String roomId, final String recipientParticipantId) {
        RoomState state = rooms.get(roomId);
        if (state == null) return -1;
        final String sender = state.room.getParticipantId(Games.Players.getCurrentPlayerId(client));
        Participant to = find(state, recipientParticipantId);
        // This stub does not check the message length, unlike the real service, which limits
        // reliable messages to Multiplayer.MAX_RELIABLE_MESSAGE_LEN bytes.
        if (sender == null || to == null || to.getStatus() != Participant.STATUS_JOINED) return -1;
        final RealTimeMessageReceivedListener l = state.configs.get(recipientParticipantId).messageReceivedListener;
        final byte[] data = messageData.clone();
        final int token = ++counter;
        if (l != null) post(new Runnable() {
            @Override
            public void run() {
                l.onRealTimeMessageReceived(new RealTimeMessage(sender, data));
            }
        });
        if (callback != null) post(new Runnable() {
            @Override
            public void run() {
                callback.onRealTimeMessageSent(GamesStatusCodes.STATUS_OK, token, recipientParticipantId);
            }
        });
        return token;
    }

    private Participant seat(RoomState state, Player player, RoomConfig config) {
        // Ids sort in joining order, so the first to join has the lowest.
        Participant me = new Participant(String.format("p_%06d", ++counter), player);
        synchronized (state.room) {
            state.room.participants.add(me);
        }
        state.configs.put(me.getParticipantId(), config);
        return me;
    }

    /** The others hear that me joined; once every seat is taken the room connects for all. */
    private void joinedBy(final RoomState state, final Participant me) {
        final Room room = state.room;
        final List<String> newId = Collections.singletonList(me.getParticipantId());
        final List<Participant> all = joined(state);
        final boolean connect = all.size() >= state.seats;
        if (connect) state.connected = true;
        for (final Participant p : all) {
            final RoomConfig c = state.configs.get(p.getParticipantId());
            final List<String> others = new ArrayList<>();
            for (Participant o : all)
                if (o != p) others.add(o.getParticipantId());
            post(new Runnable() {
                @Override
                public void run() {
                    RoomStatusUpdateListener l = c.roomStatusUpdateListener;
                    if (l != null && p != me) l.onPeerJoined(room, newId);
                    if (!connect) return;
                    if (l != null) {
                        l.onPeersConnected(room, others);
                        l.onConnectedToRoom(room);
                    }
                    c.roomUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
                }
            });
        }
    }

    private static List<Participant> joined(RoomState state) {
        List<Participant> list = new ArrayList<>();
        for (Participant p : state.room.getParticipants())
            if (p.getStatus() == Participant.STATUS_JOINED) list.add(p);
        return list;
    }

    private static Participant find(RoomState state, String participantId) {
        for (Participant p : state.room.getParticipants())
            if (p.getParticipantId().equals(participantId)) return p;
        return null;
    }

    private static boolean sameSize(Bundle a, Bundle b) {
        return a.getInt("min_automatch_players") == b.getInt("min_automatch_players")
                && a.getInt("max_automatch_players") == b.getInt("max_automatch_players");
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
