/*
 * A single callback saying whether a share succeeded.
 */
package com.netease.ntunisdk.base;

/** The game's listener for the end of a share. */
public interface OnShareListener {
    void onShareFinished(boolean success);
}
