/*
 * Re-logs an account in the background through Google sign-in without showing any UI. The
 * constructor starts connecting a GoogleApiClient at once, with this object as its connection
 * listener. login runs on LoginAsyncTask's background thread and blocks on this object's monitor
 * until one of the three connection callbacks sets connected and stores a ConnectionResult. After
 * a successful connection it tries a silent sign-in to get a server auth code, then hands the code
 * to a GoogleLoginTask run in the calling thread. Every other path returns an ERR_LOGOUT failure.
 */
package com.netease.mpay.oversea.task.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.games.Games;
import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.PlatformChecks;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.task.DataStructure;
import com.netease.mpay.oversea.task.GoogleLoginTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.handlers.SocialLoginHelper;
import com.netease.mpay.oversea.task.handlers.TransmissionData;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.tools.Logging;

import java.util.concurrent.TimeUnit;

public class GoogleLogin extends LoginHandler implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener{

    /**
     * Set to true by any connection callback while holding this object's lock, and never reset. A
     * second login call on the same instance therefore does not wait.
     */
    private boolean connected = false;
    private GoogleApiClient apiClient;
    /**
     * Starts as SIGN_IN_REQUIRED, so it reads as unsuccessful until a callback replaces it.
     */
    private ConnectionResult connectionResult;

    public GoogleLogin(Activity activity, TransmissionData.LoginData loginData, LoginRecord account){
        super(activity, loginData, account);
        apiClient = buildApiClient(activity);
        connectionResult = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
        // Connecting begins during construction, so the connection can complete while the handler
        // is still waiting to be run.
        apiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    private GoogleApiClient buildApiClient(Activity activity) {
        return SocialLoginHelper.buildGoogleClient(activity, this, this);
    }

    @Override
    public DataStructure.StInfo<ProviderInfoResponse> login(){
        DataStructure.StInfo<ProviderInfoResponse> stInfo;
        // Both Play services and Play Games must be present; startLogin makes the same check
        // before creating this handler.
        if(!PlatformChecks.isGooglePlayServicesAvailable(activity)
                || !PlatformChecks.isPlayGamesAvailable(activity)){
            String tip = activity.getString(R.string.netease_mpay_oversea__login_google_unsupported);
            Logging.log("QA", tip);
            stInfo = new DataStructure.StInfo<ProviderInfoResponse>()
                    .fail(ServerApiCallback.ErrCode.ERR_LOGOUT, new ApiError(tip));
        }else{
            // block until one of the connection callbacks has reported
            synchronized (this) {
                while (!connected) {
                    try {
                        // The 15-second wait only re-checks the flag. Neither a timeout nor an
                        // interrupt ends the loop; it exits only once connected is true. An
                        // interrupt sets SIGN_IN_FAILED, but the callback that later sets
                        // connected overwrites it. If login ran on the thread that delivers the
                        // callbacks, connected could never be set.
                        wait(15000);
                    } catch (InterruptedException e) {
                        connectionResult = new ConnectionResult(ConnectionResult.SIGN_IN_FAILED);
                        Logging.log(e.getMessage());
                    }
                }
            }
            if (connectionResult != null && connectionResult.isSuccess()) {
                OptionalPendingResult<GoogleSignInResult> silentSignInResult = Auth.GoogleSignInApi.silentSignIn(apiClient);
                // await blocks for up to 15 seconds. Only a successful result that carries a
                // sign-in account yields an auth code; anything else leaves authCode null.
                GoogleSignInResult result = silentSignInResult.await(15, TimeUnit.SECONDS);
                String authCode;
                if (result.isSuccess() && result.getSignInAccount() != null) {
                    authCode = result.getSignInAccount().getServerAuthCode();
                } else {
                    authCode = null;
                }
                // Logs only whether a code arrived, never the code itself.
                Logging.log("QA", "authCode received = " + !TextUtils.isEmpty(authCode));
                if (TextUtils.isEmpty(authCode)) {
                    String tip = activity.getString(R.string.netease_mpay_oversea__login_google_connect_err);
                    Logging.log("QA", tip);
                    stInfo = new DataStructure.StInfo<ProviderInfoResponse>()
                            .fail(ServerApiCallback.ErrCode.ERR_LOGOUT, new ApiError(tip));
                } else {
                    // The auth code and the stored account name go to the task with the REFRESH
                    // scene. The task runs in the current thread, and its StInfo is returned as
                    // is.
                    GoogleLoginTask task = new GoogleLoginTask(activity, loginData.gameId,
                            authCode, account.accountName, null,
                            null, BaseRequest.Scene.REFRESH, null);
                    stInfo = task.executeWithoutThread();
                }
            } else {
                String tip = activity.getString(R.string.netease_mpay_oversea__login_google_connect_err);
                Logging.log("QA", tip);
                stInfo = new DataStructure.StInfo<ProviderInfoResponse>()
                        .fail(ServerApiCallback.ErrCode.ERR_LOGOUT, new ApiError(tip));
            }
        }
        return stInfo;
    }
    @Override
    public void onFailed(ServerApiCallback.ErrCode errCode, ApiError apiError) {
    }

    @Override
    public void onSucceeded() {
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        synchronized (this) {
            // Which API's result counts depends on whether the games center is enabled in the app
            // config: Games.API when it is, the Google sign-in API otherwise.
            if (MpayAppInstance.getInstance().getAppConfig().isGamesCenterEnabled()) {
                connectionResult = apiClient.getConnectionResult(Games.API);
            } else {
                connectionResult = apiClient.getConnectionResult(Auth.GOOGLE_SIGN_IN_API);
            }
            connected = true;
            // The flag is set before notify, so the woken login thread sees connected as true and
            // leaves its loop.
            notify();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        synchronized (this) {
            // A suspension is treated as a failed sign-in, so the waiting login stops and reports
            // a connection error.
            connectionResult = new ConnectionResult(ConnectionResult.SIGN_IN_FAILED);
            connected = true;
            notify();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        synchronized (this) {
            this.connectionResult = result;
            this.connected = true;
            notify();
        }
    }
}
