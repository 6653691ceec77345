// Stand-in for Google Sign-In's GoogleSignInApi (com.google.android.gms.auth.api.signin).
// Silent sign-in succeeds only for a device account that is signed in to this app
// (GoogleSignInAccount's state); the sign-in screen (GoogleSignInActivity) signs it in again.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public class GoogleSignInApi {

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(GoogleSignInAccount.signedIn()));
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), GoogleSignInActivity.class);
    }

    /** Null when no data came back (the user backed out), as the API's. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String serverAuthCode = data.getStringExtra(GoogleSignInActivity.EXTRA_SERVER_AUTH_CODE);
        return new GoogleSignInResult(serverAuthCode == null ? null : GoogleSignInAccount.signedIn());
    }

    /**
     * Returns nothing in this stub, unlike the API's signOut, which returns a
     * PendingResult<Status>.
     */
    public void signOut(GoogleApiClient client) {
        GoogleSignInAccount.signOut();
    }
}
