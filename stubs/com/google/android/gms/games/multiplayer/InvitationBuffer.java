// Stand-in for Play Games multiplayer: the invitations loaded for a player.
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;
import java.util.List;

public final class InvitationBuffer {
    private final List<Invitation> invitations;

    InvitationBuffer(List<Invitation> invitations) {
        this.invitations = new ArrayList<>(invitations);
    }

    public int getCount() {
        return invitations.size();
    }
}
