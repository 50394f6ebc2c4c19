// Stand-in for Play Games multiplayer invitations: invitations live in this process, per invited
// player id; a registered listener hears them at once (on the main thread), and loading lists the
// ones still open. Accepting or leaving removes them (RealTimeMultiplayer).
package com.google.android.gms.games.multiplayer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Invitations {

    public interface LoadInvitationsResult extends Result {
        InvitationBuffer getInvitations();

        void release();
    }

    private static final Map<String, Invitation> open = new LinkedHashMap<>();
    private static final Map<String, String> invitee = new HashMap<>();
    private static final Map<String, OnInvitationReceivedListener> listeners = new HashMap<>();

    public Invitations() {
    }

    static synchronized Invitation find(String invitationId) {
        return open.get(invitationId);
    }

    public synchronized void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
        listeners.put(Games.Players.getCurrentPlayerId(client), listener);
    }

    public synchronized void unregisterInvitationListener(GoogleApiClient client) {
        listeners.remove(Games.Players.getCurrentPlayerId(client));
    }

    public synchronized PendingResult<LoadInvitationsResult> loadInvitations(GoogleApiClient client) {
        String playerId = Games.Players.getCurrentPlayerId(client);
        List<Invitation> mine = new ArrayList<>();
        for (Invitation inv : open.values())
            if (playerId.equals(invitee.get(inv.getInvitationId()))) mine.add(inv);
        final InvitationBuffer buffer = new InvitationBuffer(mine);
        return new PendingResult<LoadInvitationsResult>(new LoadInvitationsResult() {
            @Override
            public InvitationBuffer getInvitations() {
                return buffer;
            }

            @Override
            public void release() {
                // The buffer here is a plain list: nothing to give back.
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    public Intent getInvitationInboxIntent(GoogleApiClient client) {
        Games.Players.getCurrentPlayerId(client);
        return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
    }

    /** The stand-in's own: RealTimeMultiplayer sends an invitation to a player. */
    public static synchronized void send(final Invitation invitation, String playerId) {
        open.put(invitation.getInvitationId(), invitation);
        invitee.put(invitation.getInvitationId(), playerId);
        final OnInvitationReceivedListener listener = listeners.get(playerId);
        if (listener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInvitationReceived(invitation);
            }
        });
    }

    /** The stand-in's own: an accepted or withdrawn invitation is no longer open. */
    public static synchronized void remove(final String invitationId) {
        open.remove(invitationId);
        final OnInvitationReceivedListener listener = listeners.get(invitee.remove(invitationId));
        if (listener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInvitationRemoved(invitationId);
            }
        });
    }
}
