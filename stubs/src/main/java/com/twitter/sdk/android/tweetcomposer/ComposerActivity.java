// Stand-in for Twitter Kit 3's tweet composer (com.twitter.sdk.android.tweetcomposer.ComposerActivity):
// the user tweets at once what the Builder put in. A tweet by the active session's user, of at most
// 280 characters, with its image (if any) readable, is posted to ComposerActivity.tweets and
// UPLOAD_SUCCESS is broadcast (with the tweet's id), else UPLOAD_FAILURE, as the SDK's upload
// service broadcasts to the app.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComposerActivity extends Activity {
    public static final String UPLOAD_SUCCESS = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS";
    public static final String UPLOAD_FAILURE = "com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE";
    public static final String EXTRA_TWEET_ID = "EXTRA_TWEET_ID";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_TEXT = "text";
    static final String EXTRA_IMAGE = "image";

    /** Posted tweets: "userId: text [image]". */
    public static final List<String> tweets = new CopyOnWriteArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TwitterSession active = TwitterCore.getInstance().getSessionManager().getActiveSession();
        String text = getIntent().getStringExtra(EXTRA_TEXT) == null ? "" : getIntent().getStringExtra(EXTRA_TEXT);
        Uri image = getIntent().getParcelableExtra(EXTRA_IMAGE);
        boolean ok = active != null && active.getUserId() == getIntent().getLongExtra(EXTRA_USER_ID, -1)
                && text.length() <= 280 && (image == null || readable(image));
        // The failure broadcast carries no retry intent here, unlike the SDK's, which includes one
        // (EXTRA_RETRY_INTENT).
        Intent result = new Intent(ok ? UPLOAD_SUCCESS : UPLOAD_FAILURE).setPackage(getPackageName());
        if (ok) {
            tweets.add(active.getUserId() + ": " + text + (image == null ? "" : " [" + image + "]"));
            // The id is the tweet's place in tweets, so it is 1 for the first post. The SDK sends
            // the id of the posted tweet.
            result.putExtra(EXTRA_TWEET_ID, (long) tweets.size());
        }
        sendBroadcast(result);
        finish();
    }

    private boolean readable(Uri image) {
        try (InputStream in = getContentResolver().openInputStream(image)) {
            return in != null && in.read() != -1;
        } catch (Exception e) {
            return false;
        }
    }

    public static class Builder {
        private final Context context;
        private TwitterSession session;
        private String text;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder session(TwitterSession session) {
            this.session = session;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Intent createIntent() {
            if (session == null) {
                throw new IllegalStateException("Must set a TwitterSession");
            }
            return new Intent(context, ComposerActivity.class).putExtra(EXTRA_USER_ID, session.getUserId())
                    .putExtra(EXTRA_TEXT, text).putExtra(EXTRA_IMAGE, image);
        }
    }
}
