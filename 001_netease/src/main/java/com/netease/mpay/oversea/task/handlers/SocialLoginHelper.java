/*
 * Static helpers that set up Google sign-in and choose the permissions requested from Google and
 * Facebook according to the scopes the app config lists for each LoginType. buildGoogleClient
 * reads the games-center flag and, through hasGoogleEmailScope, the Google scopes.
 * getFacebookPermissions reads the Facebook scopes the same way. Both email checks reduce to
 * hasScope.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.common.PlatformChecks;
import com.netease.mpay.oversea.storage.module.LoginType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocialLoginHelper {

    public static GoogleApiClient buildGoogleClient(Activity activity,
                                                    GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                                    GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
        // Starts from the default sign-in options. When games center is enabled, the builder is
        // swapped for the games sign-in options, so the Games API and the games options are always
        // added together.
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        if (MpayAppInstance.getInstance().getAppConfig().isGamesCenterEnabled()) {
            builder.addApi(Games.API);
            optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        }
        // A server auth code for the web client id and the profile are requested in every case;
        // email is added only when "email" appears in the Google scopes.
        optionsBuilder.requestServerAuthCode(PlatformChecks.getWebClientId(activity)).requestProfile();
        if (hasGoogleEmailScope()) {
            optionsBuilder.requestEmail();
        }
        GoogleSignInOptions gso = optionsBuilder.build();

        builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        // Null listeners are skipped. The client is only built here; nothing in this method
        // connects it.
        if (connectionCallbacks != null) {
            builder.addConnectionCallbacks(connectionCallbacks);
        }
        if (connectionFailedListener != null) {
            builder.addOnConnectionFailedListener(connectionFailedListener);
        }
        return builder.build();
    }

    public static boolean hasGoogleEmailScope() {
        return hasScope(LoginType.GOOGLE, "email");
    }

    /**
     * Returns false on a null or empty scope list or an empty scope name. For example, scopes
     * ["email"] with scope "email" gives true, and scope "" gives false.
     */
    public static boolean hasScope(LoginType loginType, String scope) {
        ArrayList<String> scopes = MpayAppInstance.getInstance().getAppConfig().getScopes(loginType);
        return scopes != null && !scopes.isEmpty() && !TextUtils.isEmpty(scope) && scopes.contains(scope);
    }

    public static boolean hasFacebookEmailScope() {
        return hasScope(LoginType.FACEBOOK, "email");
    }

    /**
     * Arrays.asList returns a fixed-size list, so callers cannot add further permissions to it.
     */
    public static List<String> getFacebookPermissions() {
        if (hasFacebookEmailScope()) {
            return Arrays.asList(
                    "public_profile",
                    "email"
            );
        } else {
            return Arrays.asList(
                    "public_profile"
            );
        }
    }
}
