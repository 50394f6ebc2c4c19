// Stand-in for Play Games multiplayer: an invitation to a room of this process. It travels in
// intents by its id; the invitation itself stays in the process (Invitations).
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public final class Invitation implements Parcelable {
    private final String invitationId;
    private final Participant inviter;
    private final int variant;

    public Invitation(String invitationId, Participant inviter, int variant) {
        this.invitationId = invitationId;
        this.inviter = inviter;
        this.variant = variant;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public Participant getInviter() {
        return inviter;
    }

    public int getVariant() {
        return variant;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(invitationId);
    }

    public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel source) {
            return Invitations.find(source.readString());
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };

    @Override
    public String toString() {
        return "Invitation{" + invitationId + ", variant=" + variant + "}";
    }
}
