package com.netease.ntunisdk.base;

/** A friend or leaderboard entry that a channel reports to the game. */
public class AccountInfo {
    private String accountId;
    private String nickname;
    private boolean inGame;
    private String icon;
    private int rankScore;

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setInGame(boolean inGame) {
        this.inGame = inGame;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setRankScore(int rankScore) {
        this.rankScore = rankScore;
    }
}
