// Stand-in for the Facebook Android SDK 4.x's AppInviteContent (com.facebook.share.model): an
// invitation to the app, which needs its app link.
package com.facebook.share.model;

import android.os.Bundle;

import com.facebook.FacebookException;

/**
 * Unlike the SDK's AppInviteContent, which is not a ShareContent and has no Graph edge or
 * parameters, this stub extends ShareContent and posts an invite to the user's app_invites edge
 * like any share.
 */
public final class AppInviteContent extends ShareContent {
    private final String applinkUrl;
    private final String previewImageUrl;

    private AppInviteContent(String applinkUrl, String previewImageUrl) {
        this.applinkUrl = applinkUrl;
        this.previewImageUrl = previewImageUrl;
    }

    @Override
    public String getGraphEdge() {
        return "app_invites";
    }

    @Override
    public Bundle getParameters() {
        if (applinkUrl == null || applinkUrl.isEmpty()) {
            throw new FacebookException("Must specify a non-empty applinkUrl");
        }
        Bundle bundle = new Bundle();
        putIfSet(bundle, "app_link_url", applinkUrl);
        putIfSet(bundle, "preview_image_url", previewImageUrl);
        return bundle;
    }

    public static final class Builder {
        private String applinkUrl;
        private String previewImageUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(applinkUrl, previewImageUrl);
        }
    }
}
