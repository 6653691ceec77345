// Stand-in for the Facebook Android SDK 4.x's screen (com.facebook.FacebookActivity), for login
// and for the share dialogs. Login: RESULT_OK with LoginManager.deviceAccount's token and user id,
// or RESULT_CANCELED when none is set. A dialog (EXTRA_EDGE): the device account posts the content
// to its Graph edge (GraphRequest's state) and answers with the post's id, or with the content's
// error; with no account the user backs out (RESULT_CANCELED).
package com.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.login.LoginManager;

import org.json.JSONException;

import standin.SignInScreen;

public class FacebookActivity extends SignInScreen {
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EDGE = "edge";
    public static final String EXTRA_PARAMS = "params";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected Intent answer() {
        AccessToken account = LoginManager.deviceAccount;
        String edge = getIntent().getStringExtra(EXTRA_EDGE);
        if (account == null || edge == null) {
            return account == null ? null : new Intent().putExtra(EXTRA_TOKEN, account.getToken())
                    .putExtra(EXTRA_USER_ID, account.getUserId());
        }
        Bundle params = getIntent().getBundleExtra(EXTRA_PARAMS);
        if (params == null) {
            return new Intent().putExtra(EXTRA_ERROR, getIntent().getStringExtra(EXTRA_ERROR));
        }
        try {
            return new Intent().putExtra(EXTRA_POST_ID, GraphRequest.post(account.getUserId(), edge, params).getString("id"));
        } catch (JSONException e) {
            return new Intent().putExtra(EXTRA_ERROR, e.getMessage());
        }
    }
}
