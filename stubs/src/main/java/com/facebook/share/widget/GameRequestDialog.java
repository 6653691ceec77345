// Stand-in for the Facebook Android SDK 4.x's GameRequestDialog (com.facebook.share.widget):
// sends a game request through the Facebook screen (FacebookDialogBase).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    public GameRequestDialog(Activity activity) {
        super(activity, 64210);
    }

    @Override
    protected Result result(String postId) {
        return new Result(postId);
    }

    public static final class Result {
        private final String requestId;

        Result(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public String toString() {
            return "GameRequestDialog.Result{requestId=" + requestId + "}";
        }
    }
}
