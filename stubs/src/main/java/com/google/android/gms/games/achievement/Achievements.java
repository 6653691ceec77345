// Stand-in for Google Play Games' Achievements (com.google.android.gms.games.achievement): keeps
// each player's steps and unlocked achievements; the achievements screen is asked for with an intent.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Achievements {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    /** Steps by "player/achievementId". */
    public static final Map<String, Integer> steps = new ConcurrentHashMap<String, Integer>();
    /** Unlocked "player/achievementId" entries. */
    public static final Set<String> unlocked = ConcurrentHashMap.newKeySet();

    /**
     * Only adds steps and never unlocks; in the library an incremental achievement unlocks once
     * its steps reach its total.
     */
    public void increment(GoogleApiClient client, String id, int numSteps) {
        steps.merge(Games.player(client) + "/" + id, numSteps, Integer::sum);
    }

    public void unlock(GoogleApiClient client, String id) {
        unlocked.add(Games.player(client) + "/" + id);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS).putExtra("player", Games.player(client));
    }
}
