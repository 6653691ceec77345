// Stand-in for the Facebook Android SDK 4.x's ShareApi (com.facebook.share): shares without a
// dialog, as a Graph POST of the content to the current user's edge (GraphRequest's state).
package com.facebook.share;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.ShareContent;

import org.json.JSONObject;

public final class ShareApi {
    public static void share(ShareContent content, final FacebookCallback<Sharer.Result> callback) {
        Bundle parameters;
        try {
            parameters = content.getParameters();
        } catch (FacebookException e) {
            callback.onError(e);
            return;
        }
        // The SDK's ShareApi refuses to share without the publish_actions permission; this stub
        // posts with no permission check.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/" + content.getGraphEdge(), parameters, HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        JSONObject json = response.getJSONObject();
                        if (json != null && json.has("id")) {
                            callback.onSuccess(new Sharer.Result(json.optString("id")));
                        } else {
                            callback.onError(new FacebookException(response.toString()));
                        }
                    }
                }).executeAsync();
    }
}
