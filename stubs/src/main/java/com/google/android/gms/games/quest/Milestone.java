// Stand-in for Google Play Games' Milestone (com.google.android.gms.games.quest): reached when the
// player's count of its event gets to the target; its reward data go to the game.
package com.google.android.gms.games.quest;

public class Milestone {
    private final String milestoneId;
    final String eventId;
    final long targetProgress;
    private final byte[] completionRewardData;

    public Milestone(String milestoneId, String eventId, long targetProgress, byte[] completionRewardData) {
        this.milestoneId = milestoneId;
        this.eventId = eventId;
        this.targetProgress = targetProgress;
        this.completionRewardData = completionRewardData;
    }

    public String getMilestoneId() {
        return milestoneId;
    }

    public byte[] getCompletionRewardData() {
        return completionRewardData;
    }
}
