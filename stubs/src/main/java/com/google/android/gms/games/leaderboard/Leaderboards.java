// Stand-in for Google Play Games' Leaderboards (com.google.android.gms.games.leaderboard): keeps
// each player's best score per leaderboard; the leaderboard screen is asked for with an intent.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Leaderboards {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";

    /** Best scores by "player/leaderboardId". */
    public static final Map<String, Long> scores = new ConcurrentHashMap<String, Long>();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        // Keeps the higher score, unlike the library, which keeps the lower one on a
        // lower-is-better leaderboard.
        scores.merge(Games.player(client) + "/" + leaderboardId, score, Math::max);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboard_id", leaderboardId)
                .putExtra("player", Games.player(client));
    }
}
