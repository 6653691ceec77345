/*
 * A single callback carrying the integer result of a login attempt.
 */
package com.netease.ntunisdk.base;

/** The game's listener for the end of a login (0 ok, 1 cancelled, 10 failed, 13 bound...). */
public interface OnLoginDoneListener {
    void loginDone(int code);
}
