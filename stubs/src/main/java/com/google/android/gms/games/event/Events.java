// Stand-in for Google Play Games' Events (com.google.android.gms.games.event): counts each
// player's events; an increment can complete a quest on that event (Quests).
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Events {
    /** Counts by "player/eventId". */
    public static final Map<String, Long> counts = new ConcurrentHashMap<String, Long>();

    public void increment(GoogleApiClient client, String eventId, int incrementAmount) {
        String player = Games.player(client);
        long count = counts.merge(player + "/" + eventId, (long) incrementAmount, Long::sum);
        Games.Quests.eventCounted(player, eventId, count);
    }
}
