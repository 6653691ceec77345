// Stand-in for the Facebook Android SDK 4.x's ShareDialog (com.facebook.share.widget): posts to
// the feed through the Facebook screen (FacebookDialogBase).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
        super(activity, 64207);
    }

    @Override
    protected Sharer.Result result(String postId) {
        return new Sharer.Result(postId);
    }
}
