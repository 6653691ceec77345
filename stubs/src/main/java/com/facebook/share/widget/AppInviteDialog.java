// Stand-in for the Facebook Android SDK 4.x's AppInviteDialog (com.facebook.share.widget): sends
// an app invite through the Facebook screen (FacebookDialogBase), which can always be shown.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends FacebookDialogBase<AppInviteContent, AppInviteDialog.Result> {
    public AppInviteDialog(Activity activity) {
        super(activity, 64213);
    }

    /**
     * Always true in this stub; the SDK's canShow checks whether the Facebook app or its web
     * fallback can show an invite.
     */
    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        new AppInviteDialog(activity).show(content);
    }

    @Override
    protected Result result(String postId) {
        return new Result(postId);
    }

    public static final class Result {
        private final String inviteId;

        Result(String inviteId) {
            this.inviteId = inviteId;
        }

        @Override
        public String toString() {
            return "AppInviteDialog.Result{inviteId=" + inviteId + "}";
        }
    }
}
