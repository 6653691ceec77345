// Stand-in for the Facebook Android SDK 4.x's FacebookSdkVersion (com.facebook): its presence
// is what PlatformChecks.isFacebookAvailable looks for.
package com.facebook;

public final class FacebookSdkVersion {
    public static final String BUILD = "4-standin";
}
