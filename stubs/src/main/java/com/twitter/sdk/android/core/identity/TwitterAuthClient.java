// Stand-in for Twitter Kit 3's TwitterAuthClient (com.twitter.sdk.android.core.identity). The
// Twitter account that the authorization screen signs in with is this stand-in's state: a run or
// a test sets TwitterAuthClient.deviceAccount = new TwitterSession(new TwitterAuthToken(token,
// secret), userId, userName) (null: the user cancels), and the email that account shares with
// apps, deviceEmail (null: none). authorize opens that screen (TwitterAuthActivity); its result,
// passed on to onActivityResult, makes the active session and calls the callback.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public static volatile TwitterSession deviceAccount;
    public static volatile String deviceEmail;

    private static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> pending;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        // A second call here quietly replaces the pending callback, so the first never hears back.
        // The SDK instead fails the new call while an authorization is still in progress.
        pending = callback;
        activity.startActivityForResult(new Intent(activity, TwitterAuthActivity.class), REQUEST_CODE);
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> callback = pending;
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        pending = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(
                    data.getStringExtra(TwitterAuthActivity.EXTRA_TOKEN),
                    data.getStringExtra(TwitterAuthActivity.EXTRA_SECRET)),
                    data.getLongExtra(TwitterAuthActivity.EXTRA_USER_ID, 0),
                    data.getStringExtra(TwitterAuthActivity.EXTRA_USER_NAME));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            callback.success(new Result<TwitterSession>(session));
        } else {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }

    /** The session's user's email, when that user is the device account and shares one; on the main thread. */
    public void requestEmail(final TwitterSession session, final Callback<String> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TwitterSession account = deviceAccount;
                String email = deviceEmail;
                if (account != null && account.getUserId() == session.getUserId() && email != null) {
                    callback.success(new Result<String>(email));
                } else {
                    callback.failure(new TwitterException("Your application may not have access to email addresses"));
                }
            }
        });
    }
}
