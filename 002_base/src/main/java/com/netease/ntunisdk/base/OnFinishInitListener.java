/*
 * A single callback carrying the integer result code of init.
 */
package com.netease.ntunisdk.base;

/** The game's listener for the end of init; code 0 is success. */
public interface OnFinishInitListener {
    void finishInit(int code);
}
