// Stand-in for the Facebook Android SDK 4.x's FacebookSdk (com.facebook). The stand-in keeps
// its state in AccessToken and LoginManager, so there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
