// Stand-in for the Facebook Android SDK 4.x's login screen (com.facebook.FacebookActivity):
// RESULT_OK with LoginManager.deviceAccount's token and user id, or RESULT_CANCELED when none is set.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

import standin.SignInScreen;

public class FacebookActivity extends SignInScreen {
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "user_id";

    @Override
    protected Intent answer() {
        AccessToken account = LoginManager.deviceAccount;
        return account == null ? null : new Intent().putExtra(EXTRA_TOKEN, account.getToken())
                .putExtra(EXTRA_USER_ID, account.getUserId());
    }
}
