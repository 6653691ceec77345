// Stand-in for Google Play Games' Quests (com.google.android.gms.games.quest). The game's quests
// are this stand-in's state: a run or a test adds them to Quests.quests. When a player's event
// count reaches a quest's milestone, the quest completes and the registered listeners hear it on
// the main thread; claim records the player's claimed milestones. The quests screen is asked for
// with an intent.
package com.google.android.gms.games.quest;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Quests {
    public static final int[] SELECT_ALL_QUESTS = {1, 2, 3, 4, 5, 6, 7, 8};
    public static final String ACTION_SHOW_QUESTS = "com.google.android.gms.games.SHOW_QUESTS";

    public static final List<Quest> quests = new CopyOnWriteArrayList<Quest>();
    /** Completed "player/questId" entries. */
    public static final Set<String> completed = ConcurrentHashMap.newKeySet();
    /** Claimed "player/questId/milestoneId" entries. */
    public static final Set<String> claimed = ConcurrentHashMap.newKeySet();

    private final List<QuestUpdateListener> listeners = new CopyOnWriteArrayList<QuestUpdateListener>();

    public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
        return new Intent(ACTION_SHOW_QUESTS).putExtra("selectors", questSelectors).putExtra("player", Games.player(client));
    }

    public void claim(GoogleApiClient client, String questId, String milestoneId) {
        String player = Games.player(client);
        // Throws in this stub; the library's claim returns a PendingResult whose status reports
        // the failure.
        if (!completed.contains(player + "/" + questId)) {
            throw new IllegalStateException("quest " + questId + " is not completed");
        }
        claimed.add(player + "/" + questId + "/" + milestoneId);
    }

    /** The player's count of the event is now count: completes the quests it reaches. */
    public void eventCounted(String player, String eventId, long count) {
        for (final Quest quest : quests) {
            Milestone milestone = quest.getCurrentMilestone();
            if (milestone.eventId.equals(eventId) && count >= milestone.targetProgress
                    && completed.add(player + "/" + quest.getQuestId())) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (QuestUpdateListener listener : listeners) {
                            listener.onQuestCompleted(quest);
                        }
                    }
                });
            }
        }
    }
}
