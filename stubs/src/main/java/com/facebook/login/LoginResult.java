// Stand-in for the Facebook Android SDK 4.x's LoginResult (com.facebook.login): the outcome of
// a login, the new session (also AccessToken.getCurrentAccessToken()).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
