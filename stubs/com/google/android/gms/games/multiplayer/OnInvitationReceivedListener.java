// Stand-in for Play Games multiplayer: hears invitations sent to the signed-in player.
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {
    void onInvitationReceived(Invitation invitation);

    void onInvitationRemoved(String invitationId);
}
