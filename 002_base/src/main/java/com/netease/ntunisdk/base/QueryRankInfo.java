package com.netease.ntunisdk.base;

/** A leaderboard query; the channels read nothing from it. */
public class QueryRankInfo {
}
