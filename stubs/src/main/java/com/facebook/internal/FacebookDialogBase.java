// Stand-in for the Facebook Android SDK 4.x's FacebookDialogBase (com.facebook.internal): a share
// dialog opens the Facebook screen (FacebookActivity) with the content; its answer, handed to the
// CallbackManager the callback was registered with, becomes the dialog's result.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

public abstract class FacebookDialogBase<CONTENT extends ShareContent, RESULT> {
    private final Activity activity;
    private final int requestCode;

    protected FacebookDialogBase(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /** The dialog's result for the post the screen made. */
    protected abstract RESULT result(String postId);

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        ((CallbackManager.Impl) callbackManager).register(requestCode, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String postId = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_POST_ID);
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (postId != null) {
                    callback.onSuccess(result(postId));
                } else {
                    callback.onError(new FacebookException(data == null ? "no result" : data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
                }
            }
        });
    }

    public void show(CONTENT content) {
        // The SDK's show picks a native app or web dialog for the content; here it always opens
        // FacebookActivity.
        Intent intent = new Intent(activity, FacebookActivity.class).putExtra(FacebookActivity.EXTRA_EDGE, content.getGraphEdge());
        try {
            intent.putExtra(FacebookActivity.EXTRA_PARAMS, content.getParameters());
        } catch (FacebookException e) {
            intent.putExtra(FacebookActivity.EXTRA_ERROR, e.getMessage());
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
