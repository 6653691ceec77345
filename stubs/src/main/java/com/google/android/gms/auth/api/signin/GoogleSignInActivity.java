// Stand-in for Google's account picker / sign-in screen (the activity behind
// GoogleSignInApi.getSignInIntent and a SIGN_IN_REQUIRED resolution): RESULT_OK with the device
// account's server auth code, which is then signed in to this app, or RESULT_CANCELED when the
// device has no Google account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import standin.SignInScreen;

public class GoogleSignInActivity extends SignInScreen {
    static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    @Override
    protected Intent answer() {
        GoogleSignInAccount account = GoogleSignInAccount.deviceAccount;
        if (account == null) {
            return null;
        }
        GoogleSignInAccount.signIn();
        return new Intent().putExtra(EXTRA_SERVER_AUTH_CODE, account.getServerAuthCode());
    }
}
