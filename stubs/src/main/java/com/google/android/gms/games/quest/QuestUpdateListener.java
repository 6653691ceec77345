// Stand-in for Google Play Games' QuestUpdateListener (com.google.android.gms.games.quest).
package com.google.android.gms.games.quest;

public interface QuestUpdateListener {
    void onQuestCompleted(Quest quest);
}
