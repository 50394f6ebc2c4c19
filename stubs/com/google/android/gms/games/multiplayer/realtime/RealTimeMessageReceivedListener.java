// Stand-in for Play Games real-time multiplayer: hears messages sent to this participant.
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
    void onRealTimeMessageReceived(RealTimeMessage message);
}
