// Stand-in for Twitter Kit 3's SessionManager (com.twitter.sdk.android.core). The session kept
// on the device is this stand-in's state: a run or a test sets it with
// TwitterCore.getInstance().getSessionManager().setActiveSession(session); an authorization sets it,
// clearActiveSession (a logout) clears it.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    /**
     * Kept only in memory here, unlike the SDK, which persists sessions in the app's preferences.
     */
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
