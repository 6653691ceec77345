// Stand-in for Twitter Kit 3's DefaultLogger (com.twitter.sdk.android.core): the stand-in logs
// nothing, so the level is only kept.
package com.twitter.sdk.android.core;

public class DefaultLogger {
    final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
