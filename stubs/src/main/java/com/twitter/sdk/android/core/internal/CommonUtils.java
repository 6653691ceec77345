// Stand-in for Twitter Kit 3's CommonUtils (com.twitter.sdk.android.core.internal): a misuse of
// the SDK is logged and thrown, as the SDK does in a debuggable app.
package com.twitter.sdk.android.core.internal;

import android.util.Log;

public class CommonUtils {
    public static void logOrThrowIllegalStateException(String logTag, String errorMsg) {
        Log.e(logTag, errorMsg);
        // This throws in every app, while the SDK throws only with debug on and otherwise just
        // logs a warning.
        throw new IllegalStateException(errorMsg);
    }
}
