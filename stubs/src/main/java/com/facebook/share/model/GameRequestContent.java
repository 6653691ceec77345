// Stand-in for the Facebook Android SDK 4.x's GameRequestContent (com.facebook.share.model): a
// game request, which needs a message.
package com.facebook.share.model;

import android.os.Bundle;

import com.facebook.FacebookException;

/**
 * Unlike the SDK's GameRequestContent, which is not a ShareContent, this stub extends ShareContent
 * and posts a request to the user's apprequests edge like any share.
 */
public final class GameRequestContent extends ShareContent {
    private final String title;
    private final String message;

    private GameRequestContent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public String getGraphEdge() {
        return "apprequests";
    }

    @Override
    public Bundle getParameters() {
        if (message == null || message.isEmpty()) {
            throw new FacebookException("message cannot be null");
        }
        Bundle bundle = new Bundle();
        putIfSet(bundle, "title", title);
        putIfSet(bundle, "message", message);
        return bundle;
    }

    public static final class Builder {
        private String title;
        private String message;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(title, message);
        }
    }
}
