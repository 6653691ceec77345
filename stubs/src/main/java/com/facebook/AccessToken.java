// Stand-in for the Facebook Android SDK 4.x's AccessToken (com.facebook). The Facebook session
// kept on the device is this stand-in's state: a run or a test sets it with
// AccessToken.setCurrentAccessToken(new AccessToken(token, userId)); a login sets it, logOut clears it.
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Every tracker is told at once, on the calling thread, even when the token is unchanged. The
     * SDK broadcasts only real changes.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        for (AccessTokenTracker tracker : AccessTokenTracker.tracking) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }
}
