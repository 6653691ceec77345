// Stand-in for Twitter Kit 3's authorization screen: RESULT_OK with TwitterAuthClient.deviceAccount's
// token and secret, or RESULT_CANCELED when none is set.
package com.twitter.sdk.android.core.identity;

import android.content.Intent;

import com.twitter.sdk.android.core.TwitterAuthToken;

import standin.SignInScreen;

public class TwitterAuthActivity extends SignInScreen {
    static final String EXTRA_TOKEN = "tk";
    static final String EXTRA_SECRET = "ts";

    @Override
    protected Intent answer() {
        TwitterAuthToken account = TwitterAuthClient.deviceAccount;
        return account == null ? null : new Intent().putExtra(EXTRA_TOKEN, account.token).putExtra(EXTRA_SECRET, account.secret);
    }
}
