// Stand-in for the Facebook Android SDK 4.x's MessageDialog (com.facebook.share.widget): sends the
// content as a message through the Facebook screen (FacebookDialogBase).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class MessageDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public MessageDialog(Activity activity) {
        super(activity, 64208);
    }

    public static void show(Activity activity, ShareContent content) {
        new MessageDialog(activity).show(content);
    }

    @Override
    protected Sharer.Result result(String postId) {
        return new Sharer.Result(postId);
    }
}
