// Stand-in for the Facebook Android SDK 4.x's SharePhoto (com.facebook.share.model): one photo
// of a photo post.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {
    final Bitmap bitmap;

    private SharePhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static final class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(bitmap);
        }
    }
}
