// Stand-in for Play Games player stats.
package com.google.android.gms.games.stats;

public final class PlayerStats {
    private final int numberOfSessions;

    PlayerStats(int numberOfSessions) {
        this.numberOfSessions = numberOfSessions;
    }

    public int getNumberOfSessions() {
        return numberOfSessions;
    }

    /**
     * Fixed at 0 here, unlike Play Games.
     */
    public int getDaysSinceLastPlayed() {
        return 0;
    }
}
