// Stand-in for Twitter Kit 3's authorization screen: RESULT_OK with TwitterAuthClient.deviceAccount's
// token, secret, user id and name, or RESULT_CANCELED when none is set.
package com.twitter.sdk.android.core.identity;

import android.content.Intent;

import com.twitter.sdk.android.core.TwitterSession;

import standin.SignInScreen;

public class TwitterAuthActivity extends SignInScreen {
    static final String EXTRA_TOKEN = "tk";
    static final String EXTRA_SECRET = "ts";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_USER_NAME = "screen_name";

    @Override
    protected Intent answer() {
        TwitterSession account = TwitterAuthClient.deviceAccount;
        return account == null ? null : new Intent().putExtra(EXTRA_TOKEN, account.getAuthToken().token)
                .putExtra(EXTRA_SECRET, account.getAuthToken().secret)
                .putExtra(EXTRA_USER_ID, account.getUserId()).putExtra(EXTRA_USER_NAME, account.getUserName());
    }
}
