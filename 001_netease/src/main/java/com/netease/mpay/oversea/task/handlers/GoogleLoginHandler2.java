/*
 * Completes a login from the last stored login record and reports the outcome to a callback passed
 * in through a static map keyed by an id in the launching intent. When that record's type is
 * Google, the handler builds a Google API client, and onStart connects it. Once connected, it
 * signs out of Games (when enabled) and Google Sign-In, then moves on to the stored-account login.
 * A connection failure that has a resolution starts that resolution under request code 9000, and
 * onActivityResult then either reconnects or falls back. A missing record fails at once with 1005;
 * every other outcome is reported by loginWithStoredAccount, whose task callback notifies the
 * caller and finishes the handler.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.AccountLoginTask;
import com.netease.mpay.oversea.task.GenericCallbackTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.LoginTypeListResponse;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.tools.Logging;

import java.util.HashMap;

public class GoogleLoginHandler2 extends ActivityHandler
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Shared by all instances. readIntentExtras removes the entry it reads, so each callback id is
     * handed over once and the map does not keep the callback afterwards.
     */
    private static HashMap<Integer, MpayLoginCallback> pendingCallbacks = new HashMap<>();

    private MpayLoginCallback loginCallback;
    private String gameId;
    private Activity activity;
    private GoogleApiClient apiClient;

    /**
     * True while a resolution activity is running. A further connection failure during that time
     * goes to the stored-account login instead of starting a second resolution.
     */
    private boolean resolving = false;

    public GoogleLoginHandler2(Activity activity) {
        super(activity);
        this.activity = activity;

        // Must run before the Storage lookup below, because the lookup needs the gameId read from
        // the intent.
        readIntentExtras(this.activity.getIntent());

        LoginRecord storedUser = new Storage(activity, gameId).loginRecords().getLast();
        if (storedUser == null) {
            // Without a stored record there is nothing to log in with, so the handler reports 1005
            // with an empty message and closes.
            loginCallback.onFailure(1005, "");
            finish();
        } else if (storedUser.currentType.equals(LoginType.GOOGLE)) {
            // This only builds the client; onStart does the connecting.
            apiClient = SocialLoginHelper.buildGoogleClient(activity, this, this);
        } else {
            loginWithStoredAccount();
        }
    }

    private void readIntentExtras(Intent intent) {
        gameId = intent.getStringExtra("game_id");
        // -1 is the default when the extra is absent, and in that case loginCallback stays unset.
        int key = intent.getIntExtra("callback_id", -1);
        if (key != -1) {
            loginCallback = pendingCallbacks.remove(key);
        }
    }

    private void loginWithStoredAccount() {
        // Reads the latest record again at call time instead of reusing the copy from the
        // constructor.
        LoginRecord user = new Storage(activity, gameId).loginRecords().getLast();
        AccountLoginTask handleTask = new AccountLoginTask.Builder(activity, gameId, user.accountName, user.accessToken
                , user.currentType)
                .setCallback(new GenericCallbackTask.TaskCallback<LoginTypeListResponse>() {
                    @Override
                    public void onSuccess(LoginTypeListResponse response) {
                        // A success that carries only a login-type list is reported to the caller
                        // as a logout, not as a login.
                        loginCallback.onUserLogout();
                        finish();
                    }

                    @Override
                    public void onFailure(ServerApiCallback.ErrCode errCode, ApiError apiError) {
                        loginCallback.onFailure(1005
                                , apiError != null ? apiError.reason : "");
                        finish();
                    }

                    @Override
                    public void onSuccessWithId(String id, ProviderInfoResponse providerInfo) {
                        loginCallback.onLoginSuccess(new User(providerInfo.userId
                                , providerInfo.loginToken, id, FinishActivityHandler.convertLoginTypes(providerInfo.loginTypes)));
                        finish();
                    }
                })
                .build();
        handleTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logging.log("request code" + requestCode);
        // Cleared for every result, so a later connection failure can start a new resolution.
        resolving = false;

        // For example, if the resolution returns 9000 with RESULT_OK while the client is still
        // disconnected, the client connects again. A cancelled resolution, any other request code,
        // or an already connected client leads to the stored-account login.
        if (requestCode == 9000
                && resultCode == Activity.RESULT_OK
                && apiClient != null && !apiClient.isConnected()) {
            apiClient.connect();
        } else {
            loginWithStoredAccount();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The sign-out calls need a connected client, which is why they run here. The Games
        // sign-out also depends on the app config flag.
        if (MpayAppInstance.getInstance().getAppConfig().isGamesEnabled() && apiClient.hasConnectedApi(Games.API)) {
            Games.signOut(apiClient);
        }

        if (apiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API)) {
            Auth.GoogleSignInApi.signOut(apiClient);
        }

        loginWithStoredAccount();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Logging.log("error code:" + result.getErrorCode());
        if (!result.hasResolution() || resolving) {
            loginWithStoredAccount();
        } else {
            resolving = true;
            try {
                // The result comes back through onActivityResult with request code 9000.
                result.startResolutionForResult(activity, 9000);
            } catch (IntentSender.SendIntentException e) {
                // The resolution intent could not be sent, so the flag is cleared and the
                // connection is retried directly.
                resolving = false;
                apiClient.connect();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logging.log("onConnectionSuspended() called. Trying to reconnect.");
        apiClient.connect();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isConnecting check stops a second connect while an attempt is already running.
        if (apiClient != null && !apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart, so the client stays connected only while the activity is started.
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }
}
