// Stand-in for Twitter Kit 3's TwitterCore (com.twitter.sdk.android.core): the app's keys and
// the session kept on the device. Its presence is what PlatformChecks.isTwitterAvailable looks for.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore INSTANCE = new TwitterCore();

    volatile TwitterAuthConfig authConfig;
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

    /**
     * This always gives the instance, while the SDK's getInstance throws IllegalStateException
     * before Twitter.initialize.
     */
    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
