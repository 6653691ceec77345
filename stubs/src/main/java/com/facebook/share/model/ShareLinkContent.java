// Stand-in for the Facebook Android SDK 4.x's ShareLinkContent (com.facebook.share.model): a
// link post to the feed.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;

public final class ShareLinkContent extends ShareContent {
    private final Uri contentUrl;
    private final String contentTitle;
    private final String contentDescription;
    private final Uri imageUrl;

    private ShareLinkContent(Builder builder) {
        contentUrl = builder.contentUrl;
        contentTitle = builder.contentTitle;
        contentDescription = builder.contentDescription;
        imageUrl = builder.imageUrl;
    }

    @Override
    public String getGraphEdge() {
        return "feed";
    }

    @Override
    public Bundle getParameters() {
        // The SDK also rejects an imageUrl that is not http or https; this stub does not check
        // imageUrl.
        if (contentUrl == null || contentUrl.getScheme() == null) {
            throw new FacebookException("Content URL must be an absolute URL: " + contentUrl);
        }
        Bundle bundle = new Bundle();
        putIfSet(bundle, "link", contentUrl);
        putIfSet(bundle, "name", contentTitle);
        putIfSet(bundle, "description", contentDescription);
        putIfSet(bundle, "picture", imageUrl);
        return bundle;
    }

    public static final class Builder {
        private Uri contentUrl;
        private String contentTitle;
        private String contentDescription;
        private Uri imageUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
