// Stand-in for Twitter Kit 3's Twitter (com.twitter.sdk.android.core): initialize hands the
// app's keys to TwitterCore.
package com.twitter.sdk.android.core;

public class Twitter {
    public static void initialize(TwitterConfig config) {
        TwitterCore.getInstance().authConfig = config.authConfig;
    }
}
