// Stand-in for Google Play Games' Games (com.google.android.gms.games): the games API and its
// sign-out, which signs the Google account out of this app (GoogleSignInAccount's state).
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final Api<Void> API = new Api<Void>("Games.API");

    public static void signOut(GoogleApiClient client) {
        GoogleSignInAccount.signOut();
    }
}
