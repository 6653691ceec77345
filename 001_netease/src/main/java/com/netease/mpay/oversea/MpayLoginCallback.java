/*
 * Callback interface: a successful login or bind hands over a User, and a failure carries a code
 * and a message.
 */
package com.netease.mpay.oversea;

/**
 * What the game hears back from a login, bind or user-center flow.
 */
public interface MpayLoginCallback {
    void onLoginSuccess(User user);

    void onBindSuccess(User user);

    void onFailure(int code, String msg);

    void onUserLogout();
}
