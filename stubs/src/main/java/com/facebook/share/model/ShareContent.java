// Stand-in for the Facebook Android SDK 4.x's ShareContent (com.facebook.share.model): what a
// share posts, as the Graph edge it goes to and the parameters of the post. Invalid content
// (getParameters) throws FacebookException, which ShareApi and the dialogs report as an error.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareContent {
    /** The Graph edge of the current user that the post goes to ("feed", "photos", ...). */
    public abstract String getGraphEdge();

    public abstract Bundle getParameters();

    static void putIfSet(Bundle bundle, String key, Object value) {
        if (value != null) {
            bundle.putString(key, value.toString());
        }
    }
}
