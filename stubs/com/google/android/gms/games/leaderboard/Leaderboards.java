package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Play games' leaderboards, with no server: for each player's client it keeps in
 * memory the highest score submitted to each leaderboard.
 */
public class Leaderboards {

    /**
     * Scores live per client object and drop once it is collected, unlike Play games, which keeps
     * them on its server for the player.
     */
    final Map<GoogleApiClient, Map<String, Long>> best = new WeakHashMap<GoogleApiClient, Map<String, Long>>();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (!best.containsKey(client)) best.put(client, new HashMap<String, Long>());
        Long old = best.get(client).get(leaderboardId);
        if (old == null || score > old) best.get(client).put(leaderboardId, score);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
    }

    /**
     * The span and collection are taken as asked; this stand-in keeps one all-time score.
     */
    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection) {
        Long score = best.containsKey(client) ? best.get(client).get(leaderboardId) : null;
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(score == null ? null : new LeaderboardScore(score)));
    }

    public static class LoadPlayerScoreResult {

        final LeaderboardScore score;

        LoadPlayerScoreResult(LeaderboardScore score) {
            this.score = score;
        }

        /**
         * Always OK here, while a real load can fail with an error status.
         */
        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public LeaderboardScore getScore() {
            return score;
        }
    }
}
