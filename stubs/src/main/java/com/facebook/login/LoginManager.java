// Stand-in for the Facebook Android SDK 4.x's LoginManager (com.facebook.login). The Facebook
// account that the login screen signs in with is this stand-in's state: a run or a test sets
// LoginManager.deviceAccount = new AccessToken(token, userId) (null: the user cancels).
// logInWithReadPermissions (and ...PublishPermissions) opens the login screen (FacebookActivity); its
// result, handed to the registered CallbackManager, sets the current AccessToken and calls the callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static volatile AccessToken deviceAccount;

    static final int REQUEST_CODE = 64206;

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode == Activity.RESULT_OK && data != null) {
                    AccessToken token = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_TOKEN),
                            data.getStringExtra(FacebookActivity.EXTRA_USER_ID));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onError(new FacebookException("Facebook login failed, result " + resultCode));
                }
            }
        });
    }

    public void logOut() {
        // The SDK's logOut also sets the current Profile to null; this stub clears only the token.
        AccessToken.setCurrentAccessToken(null);
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        // The SDK throws FacebookException when read and publish permissions are mixed; this stub
        // takes any list for either call.
        logInWithReadPermissions(activity, permissions);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // FacebookActivity reads neither extra, so the login behavior and the permissions have no
        // effect on the answer.
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putExtra("login_behavior", loginBehavior.name())
                .putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
