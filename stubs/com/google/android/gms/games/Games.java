package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Stand-in for Play games' entry point: the leaderboards live in memory (see Leaderboards).
 */
public final class Games {
    public static final Leaderboards Leaderboards = new Leaderboards();
}
