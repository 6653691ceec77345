/*
 * Immutable value object: the constructor sets the three fields once, with no checks. A null
 * version or gameId appears as "null" in the user agent.
 */
package com.netease.mpay.oversea.web;

/**
 * What an SDK web page is told about its host: the screen's orientation, the SDK version and the
 * game. WebViewEx puts it in the page's user agent.
 */
public class Config {
    public final boolean landscape;
    public final String version;
    public final String gameId;

    public Config(boolean landscape, String version, String gameId) {
        this.landscape = landscape;
        this.version = version;
        this.gameId = gameId;
    }
}
