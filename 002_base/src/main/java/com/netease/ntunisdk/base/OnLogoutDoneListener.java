/*
 * A single callback carrying the integer reason for a logout.
 */
package com.netease.ntunisdk.base;

/** The game's listener for a logout (0 asked for, 3 from the account SDK). */
public interface OnLogoutDoneListener {
    void logoutDone(int code);
}
