/*
 * Plain mutable holder: each of the five fields has a getter and a setter with no checks, so any
 * value, null included, is stored as given.
 */
package com.netease.ntunisdk.base;

/** A friend or leaderboard entry that a channel reports to the game. */
public class AccountInfo {
    private String accountId;
    private String nickname;
    /**
     * Starts false, and rankScore starts at 0, since unset fields keep Java's defaults.
     */
    private boolean inGame;
    private String icon;
    private int rankScore;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isInGame() {
        return inGame;
    }

    public void setInGame(boolean inGame) {
        this.inGame = inGame;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getRankScore() {
        return rankScore;
    }

    public void setRankScore(int rankScore) {
        this.rankScore = rankScore;
    }
}
