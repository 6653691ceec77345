/*
 * Two callbacks: whether an achievement update succeeded, and the reward string of a completed
 * quest.
 */
package com.netease.ntunisdk.base;

/** The game's listener for achievements and quests. */
public interface OnAchievementListener {
    void updateAchievementFinished(boolean success);

    void onQuestCompleted(String reward);
}
