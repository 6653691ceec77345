// Stand-in for the Facebook Android SDK 4.x's ShareVideoContent (com.facebook.share.model): a
// video post; its local file must exist, as the SDK uploads it.
package com.facebook.share.model;

import android.os.Bundle;

import com.facebook.FacebookException;

import java.io.File;

/**
 * Unlike the SDK class, which has getters such as getVideo and getContentTitle, this stub exposes
 * its fields only through getParameters, which throws FacebookException unless the video's path is
 * an existing file.
 */
public final class ShareVideoContent extends ShareContent {
    private final ShareVideo video;
    private final String contentDescription;
    private final String contentTitle;

    private ShareVideoContent(Builder builder) {
        video = builder.video;
        contentDescription = builder.contentDescription;
        contentTitle = builder.contentTitle;
    }

    @Override
    public String getGraphEdge() {
        return "videos";
    }

    @Override
    public Bundle getParameters() {
        if (video == null || video.localUrl == null || !new File(String.valueOf(video.localUrl.getPath())).isFile()) {
            throw new FacebookException("Cannot share a video that is not a local file: " + (video == null ? null : video.localUrl));
        }
        Bundle bundle = new Bundle();
        putIfSet(bundle, "file_url", video.localUrl);
        putIfSet(bundle, "title", contentTitle);
        putIfSet(bundle, "description", contentDescription);
        return bundle;
    }

    public static final class Builder {
        private ShareVideo video;
        private String contentDescription;
        private String contentTitle;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
