// Stand-in for the Facebook Android SDK 4.x's AccessTokenTracker (com.facebook): tracks from
// its creation until stopTracking, and hears each change of the current AccessToken.
package com.facebook;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AccessTokenTracker {
    static final Set<AccessTokenTracker> tracking = ConcurrentHashMap.newKeySet();

    /**
     * This tracker needs no FacebookSdk initialization, while the SDK's constructor throws without
     * it.
     */
    public AccessTokenTracker() {
        tracking.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        tracking.remove(this);
    }
}
