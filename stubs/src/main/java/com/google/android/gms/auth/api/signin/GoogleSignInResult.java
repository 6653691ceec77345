// Stand-in for Google Sign-In's GoogleSignInResult (com.google.android.gms.auth.api.signin).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

/**
 * Unlike Google's class, which is built with a Status, this stub derives the status from the
 * account: SUCCESS when one is given, else SIGN_IN_REQUIRED.
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public Status getStatus() {
        return new Status(account != null ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED);
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
