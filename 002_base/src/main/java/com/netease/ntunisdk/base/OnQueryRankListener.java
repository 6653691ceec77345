/*
 * Two callbacks: a leaderboard's entries, and whether a score update succeeded.
 */
package com.netease.ntunisdk.base;

import java.util.List;

/** The game's listener for leaderboards. */
public interface OnQueryRankListener {
    void queryRankFinished(List<AccountInfo> list);

    void updateRankFinished(boolean success);
}
