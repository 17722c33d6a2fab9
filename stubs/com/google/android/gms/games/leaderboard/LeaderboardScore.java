package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for a Play games leaderboard score.
 */
public class LeaderboardScore {

    final long rawScore;

    LeaderboardScore(long rawScore) {
        this.rawScore = rawScore;
    }

    public long getRawScore() {
        return rawScore;
    }
}
