/*
 * Holds the latest token in a volatile field, so a token set on one thread is seen by a reader on
 * another. getToken gives null until the first onGetTokenDone, and each later call replaces the
 * token.
 */
package com.netease.neox;

/**
 * Receives the GM token that the game side gets for the GM bridge (G37Misc.onGMBridgeGetToken);
 * the bridge, which is handed this receiver at its init, reads the token from it.
 */
public class TokenReciver {
    private volatile String m_token;

    public void onGetTokenDone(String token) {
        m_token = token;
    }

    public String getToken() {
        return m_token;
    }
}
