// Stand-in for the Facebook Android SDK 4.x's SharePhotoContent (com.facebook.share.model): a
// post of photos, each of which needs a bitmap.
package com.facebook.share.model;

import android.os.Bundle;

import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    @Override
    public String getGraphEdge() {
        return "photos";
    }

    @Override
    public Bundle getParameters() {
        Bundle bundle = new Bundle();
        // The SDK also rejects more than six photos; this stub sets no limit.
        if (photos.isEmpty()) {
            throw new FacebookException("Must specify at least one Photo in SharePhotoContent.");
        }
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).bitmap == null) {
                throw new FacebookException("Cannot share a SharePhoto without a Bitmap");
            }
            bundle.putString("photo" + i, photos.get(i).bitmap.getWidth() + "x" + photos.get(i).bitmap.getHeight());
        }
        return bundle;
    }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<SharePhoto>();

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(new ArrayList<SharePhoto>(photos));
        }
    }
}
