// Stand-in for the Facebook Android SDK 4.x's ProfileTracker (com.facebook). The stand-in keeps
// no profile (Profile has no members), so no change is ever reported.
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
    }
}
