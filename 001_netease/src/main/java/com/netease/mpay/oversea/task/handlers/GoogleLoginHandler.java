/*
 * Runs a Google sign-in inside an activity and turns it into a game login result. onCreate reads
 * the login data from the intent, loads the stored login record and picks one of three inner
 * handlers by scene and record; that handler's beginLogin checks Play services and connects a
 * GoogleApiClient. Once the needed API is connected, startLogin either signs out and reconnects or
 * runs a background silent sign-in, which may open the interactive picker and block until
 * onActivityResult or onDestroy wakes it through the client's monitor. A non-empty server auth
 * code is sent to a login task whose result returns through taskCallback to the handler, which
 * finishes the activity or shows a dialog. The client, loading dialog, flags, record and auth code
 * are outer fields shared by all these steps.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.games.Games;
import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.common.PlatformChecks;
import com.netease.mpay.oversea.common.Tag;
import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.store.DeviceInfoStore;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.task.AbstractLoginTask;
import com.netease.mpay.oversea.task.GoogleLoginTask;
import com.netease.mpay.oversea.task.NamedSceneTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.StoredLoginTask;
import com.netease.mpay.oversea.task.TaskNavigator;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.DeviceUserRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertDialogHelper;
import com.netease.mpay.oversea.widget.LoadingDialog;

import java.util.concurrent.TimeUnit;

/**
 * Registers itself as both the connection callbacks and the failure listener of the client it
 * builds, so every connect outcome arrives in onConnected, onConnectionFailed or
 * onConnectionSuspended below.
 */
public class GoogleLoginHandler extends ActivityHandler implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Read from the "data" extra in onCreate. When it is missing the activity is finished at once,
     * so every later method can read gameId, scene and the callback from it.
     */
    private TransmissionData.LoginData loginData;
    /**
     * Stored login record loaded in onCreate; it may be null, so reads are guarded.
     * NewAccountLoginHandler is only chosen when this record is non-null, which is why its
     * onLoginSuccess reads accountName directly.
     */
    private LoginRecord account;
    /**
     * Last non-empty server auth code, kept so DefaultLoginHandler's retry dialog can send the
     * same code again.
     */
    private String authCode;

    /**
     * Built lazily by connect and set to null by signOut. The same object is the monitor that
     * hands the picker's result from the UI thread to the waiting worker thread.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Chosen once in onCreate; every error and success, including task results through
     * taskCallback, is routed to it.
     */
    private BaseGoogleHandler handler;

    /**
     * Shown by SilentSignInTask; dismissed and set to null by the handlers, by the resolution path
     * of onConnectionFailed and by onDestroy.
     */
    LoadingDialog loadingDialog;

    /**
     * True once a connection resolution has been started for request 9000. A second resolvable
     * failure is then reported as an error instead of opening another resolution, and startLogin
     * skips its sign-out cycle. signOut and the retry dialog clear it.
     */
    private boolean resolutionPending = false;
    /**
     * Makes startLogin act once per connection. beginLogin's connect path, the retry dialog and a
     * failed resolution start clear it again.
     */
    private boolean loginInProgress = false;
    /**
     * Set when a failure happens during a LOGIN with stored credentials. Read and cleared by
     * DefaultLoginHandler.onLoginError.
     */
    private boolean shouldRelogin = false;
    /**
     * True until the sign-out cycle in startLogin, or the reselect-account path, has run once;
     * after that startLogin goes straight to silent sign-in.
     */
    private boolean allowAutoLogin = true;

    /**
     * Relays the result of NamedSceneTask or GoogleLoginTask to the current handler.
     */
    private AbstractLoginTask.ResultListener taskCallback = new AbstractLoginTask.ResultListener() {

        @Override
        public void onError(ServerApiCallback.ErrCode errCode, ApiError apiError) {
            handler.onLoginError(errCode, apiError);
        }

        @Override
        public void onSuccess(String ticket, ProviderInfoResponse providerInfoResponse, boolean authorized) {
            handler.onLoginSuccess(ticket, providerInfoResponse, authorized);
        }
    };

    /**
     * Raw AsyncTask: the blocking sign-in work runs in doInBackground, off the UI thread, and the
     * result is delivered on the UI thread in onPostExecute. Plain execute() runs such tasks one
     * at a time on the shared serial executor.
     */
    private class SilentSignInTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog is created only when none exists, so repeated runs don't stack dialogs.
            // onLoginError and onLoginSuccess dismiss it and clear the field.
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.create(activity, false);
                loadingDialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchServerAuthCode();
        }

        @Override
        protected void onPostExecute(Object o) {
            // The returned value is the shared serverAuthCode; null and empty are both treated as
            // failure by onAuthCodeReceived.
            onAuthCodeReceived((String) o);
        }

        /**
         * First tries silent sign-in and takes the account's server auth code on success.
         * Otherwise, while the activity is alive, it opens the picker and blocks on the client's
         * monitor until the picker result or onDestroy arrives. It returns the shared field, which
         * any of these writers may have set.
         */
        protected String fetchServerAuthCode(Void... params) {
            // await blocks this worker thread for at most 15 seconds; any non-success result sends
            // the flow to the interactive picker.
            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
            GoogleSignInResult googleSignInResult = pendingResult.await(15, TimeUnit.SECONDS);

            // Holding the monitor across the flag reset, startSignIn and wait() means the 9002
            // branch of onActivityResult, which locks the same object, can only notify after
            // wait() has released the lock, so the wake-up cannot come too early.
            synchronized (googleApiClient) {
                // Reset on every attempt so a cancel from an earlier picker does not mark this one
                // as cancelled.
                signInCancelled = false;
                if (googleSignInResult.isSuccess() && googleSignInResult.getSignInAccount() != null) {
                    serverAuthCode = googleSignInResult.getSignInAccount().getServerAuthCode();
                } else if (!activity.isDestroyed()) {
                    // startActivityForResult returns at once. The picker's result arrives later
                    // through onActivityResult with request code 9002, and that is what ends the
                    // wait below (or onDestroy, when the activity goes away first; an activity
                    // already gone during the silent sign-in opens no picker and waits for none).
                    startSignIn(9002);
                    // Blocks until onActivityResult delivers the interactive sign-in result.
                    try {
                        // wait() is not in a loop, so the first notify ends it. On
                        // InterruptedException the trace is printed and the current serverAuthCode
                        // is returned.
                        googleApiClient.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return serverAuthCode;
        }

        /**
         * Runs on the UI thread. An empty code becomes an error for the handler; a non-empty code
         * is stored and sent to the server through a login task chosen by handler type.
         */
        protected void onAuthCodeReceived(String code) {
            if (TextUtils.isEmpty(code)) {
                int errStringId = R.string.netease_mpay_oversea__login_google_connect_err;
                ServerApiCallback.ErrCode errCode = ServerApiCallback.ErrCode.ERR_DEFAULT;

                // NewAccountLoginHandler gets ERR_RETRY so that its onLoginError shows the retry
                // dialog. Otherwise, a LOGIN with stored credentials sets shouldRelogin, so
                // DefaultLoginHandler.onLoginError can fall back to StoredLoginTask.
                if (handler instanceof NewAccountLoginHandler) {
                    errStringId = R.string.netease_mpay_oversea__login_google_connect_retry;
                    errCode = ServerApiCallback.ErrCode.ERR_RETRY;
                } else if (handler.getScene() == BaseRequest.Scene.LOGIN && account != null
                        && account.hasCredentials()) {
                    shouldRelogin = true;
                }
                // The label and detail id depend on signInCancelled: cancel text with detail 13
                // when the picker returned a non-OK result, else the connect-error or retry text
                // with detail 21. errCode is not changed here, so NewAccountLoginHandler still
                // gets ERR_RETRY with the cancel label.
                ApiError error;
                if (signInCancelled) {
                    errStringId = R.string.netease_mpay_oversea__login_google_cancel;
                    error = new ApiError(new Tag.TagBuilder(loginData.gameId)
                            .withLabelRes(activity, errStringId)
                            .withDetailId(activity, 13)
                            .build().getValue());
                } else {
                    error = new ApiError(new Tag.TagBuilder(loginData.gameId)
                            .withLabelRes(activity, errStringId)
                            .withDetailId(activity, 21)
                            .build().getValue());
                }
                // Error paths build their FAQ link with type 3; confirmation dialogs use type 1.
                error.faqUrl = buildFaqUrl(null, 3);
                handler.onLoginError(errCode, error);
            } else {
                authCode = code;
                // NewAccountLoginHandler sends the code through NamedSceneTask. Every other
                // handler uses GoogleLoginTask, which also gets the bind uid and token when
                // loginData is BindData and nulls otherwise.
                if (handler instanceof NewAccountLoginHandler) {
                    new NamedSceneTask(activity, loginData.gameId, authCode, handler.getScene(),
                            account == null ? null : account.accountName, taskCallback).execute();
                } else {
                    new GoogleLoginTask(activity, loginData.gameId, authCode,
                            account == null ? null : account.accountName,
                            (loginData instanceof TransmissionData.BindData) ? ((TransmissionData.BindData) loginData).bindUid : null,
                            (loginData instanceof TransmissionData.BindData) ? ((TransmissionData.BindData) loginData).bindToken : null,
                            handler.getScene(),
                            taskCallback).execute();
                }
            }
        }
    }

    public GoogleLoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * Passes this instance as both listeners, which ties the client's callbacks to this handler's
     * flags and fields.
     */
    private GoogleApiClient createClient(Activity activity) {
        return SocialLoginHelper.buildGoogleClient(activity, this, this);
    }

    /**
     * An empty uid is replaced by the user id saved in the game's device info, or null when none
     * is saved. The account name is added when a stored record exists. Type 3 is used on error
     * paths and type 1 for confirmation dialogs.
     */
    private String buildFaqUrl(String uid, int type) {
        if (TextUtils.isEmpty(uid)) {
            DeviceInfoStore deviceInfoStore = new DeviceInfoStore(activity, loginData.gameId);
            TokenInfo info = deviceInfoStore.getDeviceInfo();
            uid = info == null ? null : info.userId;
        }
        return DeviceUserRequest.ClientErrorRequest.fetchClientUrl(activity, loginData.gameId, uid,
                account != null ? account.accountName : null, type);
    }

    /**
     * Called from the worker thread in fetchServerAuthCode; the result comes back to
     * onActivityResult with the same request code.
     */
    private void startSignIn(int requestCode) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        activity.startActivityForResult(signInIntent, requestCode);
    }

    /**
     * Static entry point: the login data is put under the "data" extra, which onCreate reads back.
     */
    public static void launch(Activity activity, TransmissionData.LoginData loginData) {
        Intent intent = new Intent();
        intent.putExtra("data", loginData);
        MpayActivity.launchGoogleLogin(activity, intent);
    }

    /**
     * An already connected client gets no new callback, so onConnected is called directly with a
     * null bundle. Otherwise connect() in SIGN_IN_MODE_OPTIONAL reports later through onConnected
     * or onConnectionFailed.
     */
    private void connect() {
        if (googleApiClient == null) {
            googleApiClient = createClient(activity);
        }
        if(googleApiClient.isConnected()){
            onConnected(null);
        }else {
            googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }
    }

    /**
     * Acts only on a connected client; otherwise nothing changes and the client is kept. It signs
     * out of Games (when the games center is enabled and that API is connected) and of Google
     * Sign-In, then disconnects, drops the client so the next connect builds a new one, and clears
     * resolutionPending.
     */
    protected void signOut() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            if (MpayAppInstance.getInstance().getAppConfig().isGamesCenterEnabled() && googleApiClient.hasConnectedApi(Games.API)) {
                Games.signOut(googleApiClient);
            }
            if (googleApiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API)) {
                Auth.GoogleSignInApi.signOut(googleApiClient);
            }

            googleApiClient.disconnect();
            googleApiClient = null;
            resolutionPending = false;
        }
    }

    /**
     * Called from onConnected once the needed API is connected; while loginInProgress is set,
     * repeated calls do nothing until beginLogin or the retry dialog clears it.
     */
    public void startLogin() {
        if (!loginInProgress) {
            loginInProgress = true;
            // For example, in BIND_USER the first onConnected finds resolutionPending false and
            // allowAutoLogin true, so it signs out and reconnects; beginLogin clears
            // loginInProgress, and the next onConnected sees allowAutoLogin false and starts
            // SilentSignInTask.
            boolean bindUser = handler.getScene() == BaseRequest.Scene.BIND_USER;
            boolean switchToGoogle = account != null && account.currentType.equals(LoginType.GOOGLE)
                    && handler.getScene() == BaseRequest.Scene.SWITCH_ACCOUNT;
            // In BIND_USER, or when switching from a Google account, the first pass signs out and
            // reconnects through beginLogin, so the old Google session is dropped. allowAutoLogin
            // can be cleared after beginLogin because signOut nulls the client: connect() then
            // builds a new one, and onConnected arrives later. The second startLogin therefore
            // takes the silent sign-in path. Once a resolution has been started, this sign-out
            // cycle is skipped.
            if ((bindUser || switchToGoogle) && !resolutionPending && allowAutoLogin) {
                signOut();
                handler.beginLogin();
                allowAutoLogin = false;
            } else {
                new SilentSignInTask().execute();
            }
        }
    }

    /**
     * Set by a non-OK 9002 result (or onDestroy during the picker); each sign-in attempt clears it.
     */
    private boolean signInCancelled = false;

    /**
     * Written under the client lock by the worker, by the 9002 result and by onDestroy, and
     * returned by fetchServerAuthCode. The initial empty value counts as failure in
     * onAuthCodeReceived.
     */
    private String serverAuthCode = "";

    /**
     * Dispatches on the request code: 9000 is the connection resolution, 9002 the interactive
     * sign-in picker, 5000 and 5001 the return from the Play services settings or store page.
     * Other codes are ignored apart from the log line.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logging.log("QA : request code" + requestCode);
        if (requestCode == 9000) {
            if (resultCode == Activity.RESULT_OK) {
                // resolutionPending stays true after this reconnect, so another resolvable failure
                // is reported as an error and the sign-out cycle in startLogin is skipped.
                connect();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                int errStringId = R.string.netease_mpay_oversea__login_google_cancel;
                ApiError error = new ApiError(activity.getResources().getString(errStringId));
                error.faqUrl = buildFaqUrl(null, 3);
                // For NewAccountLoginHandler the reason is replaced with the retry text and
                // ERR_RETRY is sent, which leads to its retry dialog; the other handlers get
                // ERR_CANCEL with the cancel text.
                if (handler instanceof NewAccountLoginHandler) {
                    errStringId = R.string.netease_mpay_oversea__login_google_connect_retry;
                    error.reason = activity.getString(errStringId);
                    handler.onLoginError(ServerApiCallback.ErrCode.ERR_RETRY, error);
                } else {
                    handler.onLoginError(ServerApiCallback.ErrCode.ERR_CANCEL, error);
                }
            } else {
                // Any other result code is put into the error tag as its detail id.
                ApiError error = new ApiError(new Tag.TagBuilder(loginData.gameId)
                        .withLabelRes(activity, R.string.netease_mpay_oversea__login_google_connect_err)
                        .withDetailId(activity, resultCode)
                        .build().getValue());
                error.faqUrl = buildFaqUrl(null, 3);
                if (handler instanceof NewAccountLoginHandler) {
                    error.reason = new Tag.TagBuilder(loginData.gameId)
                            .withLabelRes(activity, R.string.netease_mpay_oversea__login_google_connect_retry)
                            .withDetailId(activity, resultCode)
                            .build().getValue();
                    handler.onLoginError(ServerApiCallback.ErrCode.ERR_RETRY, error);
                } else {
                    handler.onLoginError(ServerApiCallback.ErrCode.ERR_DEFAULT, error);
                }
            }
        } else if (requestCode == 9002) {
            // Locks the same monitor the worker waits on. OK takes the server auth code from the
            // intent when it holds an account; any other result clears the code and marks the
            // attempt cancelled, so onAuthCodeReceived uses the cancel label.
            synchronized (googleApiClient) {
                if (resultCode == Activity.RESULT_OK) {
                    GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    if (signInResult != null && signInResult.getSignInAccount() != null) {
                        serverAuthCode = signInResult.getSignInAccount().getServerAuthCode();
                    }
                } else {
                    serverAuthCode = null;
                    signInCancelled = true;
                }
                // Wakes the waiting worker; it resumes once this block releases the lock.
                googleApiClient.notify();
            }
        } else if (requestCode == 5001 || requestCode == 5000) {
            // Returning from the settings or store page ends the login as a cancel with no
            // message. shouldRelogin is cleared so DefaultLoginHandler does not start
            // StoredLoginTask for it.
            shouldRelogin = false;
            handler.onLoginError(ServerApiCallback.ErrCode.ERR_CANCEL, new ApiError(null));
        }
    }

    /**
     * Any back press ends the flow with a cancel for the original scene; returning true consumes
     * the event.
     */
    @Override
    public boolean onBackPressed() {
        finishHandler.finish(new FinishActivityHandler.CancelResult(loginData.scene), loginData.getCallback());
        return true;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The check is on the API the flow needs: Games when the games center is enabled, else
        // Google Sign-In. A success starts the login; a failure goes through the same path as a
        // failed connection.
        ConnectionResult result;
        if (MpayAppInstance.getInstance().getAppConfig().isGamesCenterEnabled()) {
            result = googleApiClient.getConnectionResult(Games.API);
        } else {
            result = googleApiClient.getConnectionResult(Auth.GOOGLE_SIGN_IN_API);
            Logging.log("QA","auth:"+googleApiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API));
        }
        Logging.log("QA", "result:" + result);
        if (result.isSuccess()) {
            startLogin();
        } else {
            onConnectionFailed(result);
        }
    }

    /**
     * The first resolvable failure starts a resolution that returns as request 9000 and hides the
     * loading dialog while the resolution screen is up. If the resolution intent cannot be sent,
     * the error uses detail 22. Failures that cannot be resolved, or that arrive while a
     * resolution is pending, are reported with the error code as detail.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        int errorCode = connectionResult.getErrorCode();
        Logging.log("QA:error code:" + errorCode);
        // For example, SIGN_IN_REQUIRED with a resolution opens it. If the client fails again
        // after a 9000 OK, resolutionPending is still true, so the else branch runs: a LOGIN with
        // stored credentials sets shouldRelogin, and ERR_DEFAULT is reported.
        if (connectionResult.hasResolution() && !resolutionPending) {
            resolutionPending = true;
            try {
                connectionResult.startResolutionForResult(activity, 9000);
            } catch (IntentSender.SendIntentException e) {
                // Cleared so a later connection can start the login again after this failure.
                loginInProgress = false;
                int errStringId = R.string.netease_mpay_oversea__login_google_connect_err;
                ServerApiCallback.ErrCode errCode = ServerApiCallback.ErrCode.ERR_DEFAULT;
                if (handler instanceof NewAccountLoginHandler) {
                    errStringId = R.string.netease_mpay_oversea__login_google_connect_retry;
                    errCode = ServerApiCallback.ErrCode.ERR_RETRY;
                }

                ApiError error = new ApiError(new Tag.TagBuilder(loginData.gameId)
                        .withLabelRes(activity, errStringId)
                        .withDetailId(activity, 22)
                        .build().getValue());
                error.faqUrl = buildFaqUrl(null, 3);
                handler.onLoginError(errCode, error);

                return;
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } else {
            int errStringId = R.string.netease_mpay_oversea__login_google_connect_err;
            ServerApiCallback.ErrCode errCode = ServerApiCallback.ErrCode.ERR_DEFAULT;
            // These three codes still report an error below, but in a LOGIN with stored
            // credentials they first mark shouldRelogin, so DefaultLoginHandler can fall back to
            // StoredLoginTask.
            if (errorCode == ConnectionResult.SIGN_IN_REQUIRED
                    || errorCode == ConnectionResult.NETWORK_ERROR
                    || errorCode == ConnectionResult.TIMEOUT) {
                if (handler.getScene() == BaseRequest.Scene.LOGIN && account != null && account.hasCredentials()) {
                    shouldRelogin = true;
                }
            } else if (errorCode == ConnectionResult.CANCELED && !(handler instanceof NewAccountLoginHandler)) {
                ApiError error = new ApiError(activity.getResources().getString(R.string.netease_mpay_oversea__login_google_cancel));
                error.faqUrl = buildFaqUrl(null, 3);
                handler.onLoginError(ServerApiCallback.ErrCode.ERR_CANCEL, error);
                return;
            }
            // NewAccountLoginHandler always gets the retry text and ERR_RETRY, whatever the code
            // above chose.
            if (handler instanceof NewAccountLoginHandler) {
                errStringId = R.string.netease_mpay_oversea__login_google_connect_retry;
                errCode = ServerApiCallback.ErrCode.ERR_RETRY;
            }
            ApiError error = new ApiError(new Tag.TagBuilder(loginData.gameId)
                    .withLabelRes(activity, errStringId)
                    .withDetailId(activity, errorCode)
                    .build().getValue());
            error.faqUrl = buildFaqUrl(null, 3);
            handler.onLoginError(errCode, error);
        }
    }

    /**
     * A suspended connection is handled as a failed silent sign-in: retry for
     * NewAccountLoginHandler, shouldRelogin for a LOGIN with stored credentials, and detail 21 on
     * the error.
     */
    @Override
    public void onConnectionSuspended(int i) {
        int errStringId = R.string.netease_mpay_oversea__login_google_connect_err;
        ServerApiCallback.ErrCode errCode = ServerApiCallback.ErrCode.ERR_DEFAULT;
        if (handler instanceof NewAccountLoginHandler) {
            errStringId = R.string.netease_mpay_oversea__login_google_connect_retry;
            errCode = ServerApiCallback.ErrCode.ERR_RETRY;
        } else if (handler.getScene() == BaseRequest.Scene.LOGIN && account != null && account.hasCredentials()) {
            shouldRelogin = true;
        }

        ApiError error = new ApiError(new Tag.TagBuilder(loginData.gameId)
                .withLabelRes(activity, errStringId)
                .withDetailId(activity, 21)
                .build().getValue());
        error.faqUrl = buildFaqUrl(null, 3);
        handler.onLoginError(errCode, error);
    }

    /**
     * Any exception while reading the extra is logged and leaves loginData null; that case
     * finishes with a LOGIN cancel and no callback, and no handler is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();
        try {
            loginData = (TransmissionData.LoginData) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        if (loginData == null || !(loginData instanceof TransmissionData.LoginData)) {
            finishHandler.finish(new FinishActivityHandler.CancelResult(BaseRequest.Scene.LOGIN), null);
        } else {
            // handler must be assigned before beginLogin runs, because isAvailable and every
            // callback read it.
            account = (new Storage(activity, loginData.gameId).loginRecordStore()).getLoginRecord();
            // Handler choice: BIND_USER always gets BindUserHandler. A stored record with an empty
            // access token gets NewAccountLoginHandler only for LOGIN with native login enabled;
            // everything else gets DefaultLoginHandler. For example, the same record in
            // SWITCH_ACCOUNT uses DefaultLoginHandler.
            if (loginData.scene == BaseRequest.Scene.BIND_USER) {
                handler = new BindUserHandler(loginData.scene);
            } else if (account != null && TextUtils.isEmpty(account.accessToken)) {
                if (loginData.scene == BaseRequest.Scene.LOGIN && AppConfig.nativeLoginEnabled) {
                    handler = new NewAccountLoginHandler(loginData.scene);
                } else {
                    handler = new DefaultLoginHandler(loginData.scene);
                }
            } else {
                handler = new DefaultLoginHandler(loginData.scene);
            }
            // beginLogin begins the flow: it checks Play services, then connects or reports
            // ERR_GOOGLE_SERVICE.
            handler.beginLogin();
        }

    }


    /**
     * The wake-up block sets serverAuthCode to null and marks a cancel even when no worker is
     * waiting; notify with no waiter has no other effect.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A picker still open sends no 9002 result to a destroyed activity: the waiting worker is
        // woken with a cancel, so it doesn't hold the serial executor, and finds its dialog gone.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (googleApiClient != null) {
            synchronized (googleApiClient) {
                serverAuthCode = null;
                signInCancelled = true;
                googleApiClient.notify();
            }
        }
        // Disconnects without signing out and keeps the client reference.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Inner handlers share the outer flags, dialog and client. Subclass onLoginError methods call
     * super first so the loading dialog is dismissed before any dialog or finish.
     */
    public abstract class BaseGoogleHandler implements LoginCallbackHandler {
        /**
         * Set by the constructor; DefaultLoginHandler's retry dialog changes it to LOGIN.
         */
        BaseRequest.Scene scene;

        /**
         * Nothing else is set up here; all shared state lives in the outer instance.
         */
        public BaseGoogleHandler(BaseRequest.Scene scene) {
            this.scene = scene;
        }


        /**
         * Play services must be present in every scene; Play Games is also required, but only in
         * QUERY. For example, with Play services present and Play Games missing, LOGIN passes and
         * QUERY fails.
         */
        private boolean isAvailable() {
            return (PlatformChecks.isGooglePlayServicesAvailable(activity)
                    && (PlatformChecks.isPlayGamesAvailable(activity)
                    || handler.getScene() != BaseRequest.Scene.QUERY));
        }

        /**
         * When not available, the status is read again from GoogleApiAvailability. It becomes the
         * ApiError code that subclasses switch on, and it selects the reason text; any code
         * outside the listed groups gets the generic text. The error is reported as
         * ERR_GOOGLE_SERVICE.
         */
        @Override
        public void beginLogin() {
            if (!isAvailable()) {
                int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
                ApiError error = new ApiError(availability, activity.getString(R.string.netease_mpay_oversea__login_google_service_other_error));
                if (availability == ConnectionResult.SERVICE_MISSING) {
                    error.reason = new Tag.TagBuilder(loginData.gameId)
                            .withLabelRes(activity, R.string.netease_mpay_oversea__login_google_unsupported)
                            .withDetailId(activity, availability)
                            .build().getValue();
                } else if (availability == ConnectionResult.SERVICE_DISABLED || availability == ConnectionResult.SERVICE_MISSING_PERMISSION) {
                    error.reason = new Tag.TagBuilder(loginData.gameId)
                            .withLabelRes(activity, R.string.netease_mpay_oversea__login_google_service_disabled)
                            .withDetailId(activity, availability)
                            .build().getValue();
                } else if (availability == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || availability == ConnectionResult.SERVICE_UPDATING) {
                    error.reason = new Tag.TagBuilder(loginData.gameId)
                            .withLabelRes(activity, R.string.netease_mpay_oversea__login_google_service_need_update)
                            .withDetailId(activity, availability)
                            .build().getValue();
                } else {
                    error.reason = new Tag.TagBuilder(loginData.gameId)
                            .withLabelRes(activity, R.string.netease_mpay_oversea__login_google_service_other_error)
                            .withDetailId(activity, availability)
                            .build().getValue();
                }
                onLoginError(ServerApiCallback.ErrCode.ERR_GOOGLE_SERVICE, error);

            } else {
                // Cleared before connecting so that the coming onConnected can run startLogin
                // again.
                loginInProgress = false;

                connect();
            }
        }

        /**
         * Only dismisses the loading dialog; subclasses add the real handling after calling this.
         */
        @Override
        public void onLoginError(ServerApiCallback.ErrCode errCode, ApiError apiError) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        /**
         * Only the reason is copied into the new error, so the Play services status code is not
         * carried along. Confirm opens the app details settings for the Play services package
         * under request 5000. When no activity handles that intent, or on cancel, the flow
         * finishes with a cancel whose reason is cleared.
         */
        protected void openGmsSettings(ApiError error) {

            final ApiError finalError = new ApiError(error.reason);
            showConfirmDialog(finalError, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:com.google.android.gms");
                        intent.setData(uri);
                        activity.startActivityForResult(intent, 5000);
                        dialog.dismiss();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        finalError.reason = null;
                        finishHandler.finish(new FinishActivityHandler.CancelResult(scene, finalError), loginData.getCallback());
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finalError.reason = null;
                    finishHandler.finish(new FinishActivityHandler.CancelResult(scene, finalError), loginData.getCallback());
                }
            });
        }

        /**
         * Replaces the error's FAQ link with a type 1 link before showing the reason with confirm
         * and cancel buttons.
         */
        protected void showConfirmDialog(ApiError error, DialogInterface.OnClickListener confirmClickListener, DialogInterface.OnClickListener cancelClickListener) {
            error.faqUrl = buildFaqUrl(null, 1);
            String confirmText = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
            String cancelText = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
            new AlertDialogHelper(activity).show(error.reason, confirmText, confirmClickListener,
                    cancelText, cancelClickListener, error.faqUrl, false);
        }

        /**
         * Finishes with a LoginResult built from the ticket and the provider info. A non-empty
         * confirm message delays the finish until the user confirms.
         */
        @Override
        public void onLoginSuccess(String ticket, ProviderInfoResponse providerInfoResponse, boolean authorized) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            LoginType loginType = authorized ? LoginType.GUEST : LoginType.GOOGLE;

            // A non-empty confirm message is shown first, and the login finishes only after the user
            // confirms.
            String msg = providerInfoResponse.confirmMessage;
            if (!TextUtils.isEmpty(msg)) {
                new AlertDialogHelper(activity).show(msg,
                        activity.getString(R.string.netease_mpay_oversea__confirm_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene,
                                        ticket,
                                        providerInfoResponse.userId,
                                        providerInfoResponse.loginToken,
                                        providerInfoResponse.loginTypes
                                ), loginData.getCallback());
                            }
                        });
            } else {
                finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene,
                        ticket,
                        providerInfoResponse.userId,
                        providerInfoResponse.loginToken,
                        providerInfoResponse.loginTypes),
                        loginData.getCallback());
            }
        }

        /**
         * Same shape as openGmsSettings, but confirm opens the store page for Play services under
         * request 5001, whose return onActivityResult reports as a cancel.
         */
        protected void openGmsMarket(ApiError error) {
            final ApiError finalError = new ApiError(error.reason);
            showConfirmDialog(finalError, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.google.android.gms"));
                                activity.startActivityForResult(intent, 5001);
                                dialog.dismiss();
                            } catch (ActivityNotFoundException anfe) {
                                anfe.printStackTrace();
                                finalError.reason = null;
                                finishHandler.finish(new FinishActivityHandler.CancelResult(scene, finalError), loginData.getCallback());
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finalError.reason = null;
                            finishHandler.finish(new FinishActivityHandler.CancelResult(scene, finalError), loginData.getCallback());
                        }
                    }
            );
        }
    }

    /**
     * Used only for BIND_USER. It reports results through the shared base methods and adds its own
     * error routing.
     */
    public class BindUserHandler extends BaseGoogleHandler {


        public BindUserHandler(BaseRequest.Scene scene) {
            super(scene);

        }


        @Override
        public BaseRequest.Scene getScene() {
            return scene;
        }

        /**
         * Every bind error signs out first. Logout codes finish with a LogoutResult; Play services
         * codes for an update or a disabled service open the store or settings prompt; anything
         * else finishes with a cancel.
         */
        @Override
        public void onLoginError(ServerApiCallback.ErrCode errCode, ApiError apiError) {
            super.onLoginError(errCode, apiError);

            signOut();
            if (errCode.isLogout()) {
                finishHandler.finish(new FinishActivityHandler.LogoutResult(scene, apiError), loginData.getCallback());
            } else if (errCode.equals(ServerApiCallback.ErrCode.ERR_GOOGLE_SERVICE)) {
                // The code here is the availability status that beginLogin stored in the error.
                switch (apiError.getCode()) {
                    case ConnectionResult.SERVICE_UPDATING:
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: {
                        openGmsMarket(apiError);
                        break;
                    }
                    case ConnectionResult.SERVICE_DISABLED:
                    case ConnectionResult.SERVICE_MISSING_PERMISSION: {
                        openGmsSettings(apiError);
                        break;
                    }
                    default:
                        finishHandler.finish(new FinishActivityHandler.CancelResult(scene, apiError), loginData.getCallback());
                }
            } else {
                finishHandler.finish(new FinishActivityHandler.CancelResult(scene, apiError), loginData.getCallback());
            }
        }



    }

    /**
     * Used for BIND_USER-free flows that have no record, have an access token, or are not a native
     * LOGIN. It adds the QUERY retry dialog and the StoredLoginTask fallback.
     */
    public class DefaultLoginHandler extends BaseGoogleHandler {

        public DefaultLoginHandler(BaseRequest.Scene scene) {
            super(scene);
        }

        @Override
        public void onLoginError(ServerApiCallback.ErrCode errCode, ApiError apiError) {
            super.onLoginError(errCode, apiError);
            // Role errors in QUERY offer a retry with the same auth code; in other scenes they
            // sign out and finish with a cancel.
            if (errCode.equals(ServerApiCallback.ErrCode.ERR_ROLE_NULL) ||
                    errCode.equals(ServerApiCallback.ErrCode.ERR_ROLE_EXIST)) {
                if (scene == BaseRequest.Scene.QUERY) {
                    showRetryLoginDialog(apiError);
                } else {
                    signOut();
                    finishHandler.finish(new FinishActivityHandler.CancelResult(scene, apiError), loginData.getCallback());
                }
            } else {
                // An unavailable Play services in QUERY hands over to TaskNavigator.openLoginQuiet
                // with new LOGIN-scene data for the same game and callback, then calls proceed;
                // other scenes get the store or settings prompt chosen by the status code.
                if (errCode.equals(ServerApiCallback.ErrCode.ERR_GOOGLE_SERVICE)) {
                    signOut();
                    if (handler.getScene() == BaseRequest.Scene.QUERY) {
                        TaskNavigator.openLoginQuiet(activity,
                                new TransmissionData.LoginData(
                                        loginData.gameId,
                                        BaseRequest.Scene.LOGIN,
                                        loginData.getCallback()));
                        proceed();
                    } else {
                        switch (apiError.getCode()) {
                            case ConnectionResult.SERVICE_UPDATING:
                            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: {
                                openGmsMarket(apiError);
                                break;
                            }
                            case ConnectionResult.SERVICE_DISABLED:
                            case ConnectionResult.SERVICE_MISSING_PERMISSION: {
                                openGmsSettings(apiError);
                                break;
                            }
                            default:
                                finishHandler.finish(new FinishActivityHandler.CancelResult(scene, apiError), loginData.getCallback());
                        }
                    }
                } else {
                    signOut();
                    // QUERY errors that are neither role nor service errors take the same
                    // hand-over to openLoginQuiet; other scenes try the stored-credential fallback
                    // or cancel.
                    if (scene == BaseRequest.Scene.QUERY) {
                        signOut();
                        TaskNavigator.openLoginQuiet(activity,
                                new TransmissionData.LoginData(
                                        loginData.gameId,
                                        BaseRequest.Scene.LOGIN,
                                        loginData.getCallback()));
                        proceed();
                    } else {
                        // shouldRelogin is cleared before StoredLoginTask starts, so the fallback
                        // runs once. If the task fails, onLoginError is re-entered with the first
                        // error; the flag is now false, so it finishes with a cancel.
                        if (shouldRelogin) {
                            shouldRelogin = false;
                            new StoredLoginTask(activity, loginData.gameId, account, new AbstractLoginTask.ResultListener() {
                                @Override
                                public void onSuccess(String ticket, ProviderInfoResponse providerInfoResponse, boolean authorized) {
                                    onLoginSuccess(ticket, providerInfoResponse, authorized);
                                }

                                @Override
                                public void onError(ServerApiCallback.ErrCode retryErrCode, ApiError retryError) {
                                    onLoginError(retryErrCode, apiError);
                                }
                            }).execute();
                        } else {
                            finishHandler.finish(new FinishActivityHandler.CancelResult(scene, apiError), loginData.getCallback());
                        }
                    }
                }
            }

        }

        @Override
        public BaseRequest.Scene getScene() {
            return scene;
        }

        /**
         * Confirm sets this handler's scene to LOGIN before resending, so any later error takes
         * the non-QUERY branches.
         */
        private void showRetryLoginDialog(ApiError error) {
            String retryText = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
            String quitText = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
            // Confirm repeats the Google login with the same auth code in the LOGIN scene;
            // cancel signs out and reopens the login screen.
            new AlertDialogHelper(activity).show(error.reason, retryText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    scene = BaseRequest.Scene.LOGIN;
                    new GoogleLoginTask(activity, loginData.gameId, authCode, null, null, null, scene, taskCallback).execute();
                }
            }, quitText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    signOut();
                    TaskNavigator.openLoginQuiet(activity,
                            new TransmissionData.LoginData(
                                    loginData.gameId,
                                    BaseRequest.Scene.LOGIN,
                                    loginData.getCallback()));
                    proceed();
                }
            }, error.faqUrl, false);

        }

    }

    /**
     * Chosen only for a LOGIN with native login enabled and a stored record without an access
     * token. ERR_RETRY leads to the retry dialog, ERR_GOOGLE_SERVICE to a dialog offering another
     * login, and any other error signs out and cancels.
     */
    public class NewAccountLoginHandler extends BaseGoogleHandler {

        public NewAccountLoginHandler(BaseRequest.Scene scene) {
            super(scene);
        }

        @Override
        public BaseRequest.Scene getScene() {
            return scene;
        }

        @Override
        public void onLoginError(ServerApiCallback.ErrCode errCode, ApiError apiError) {
            super.onLoginError(errCode, apiError);
            if (errCode.equals(ServerApiCallback.ErrCode.ERR_RETRY)) {
                showRetryDialog(apiError);
            } else {
                if (errCode.equals(ServerApiCallback.ErrCode.ERR_GOOGLE_SERVICE)) {
                    showUnsupportedDialog(apiError);
                } else {

                    signOut();
                    finishHandler.finish(new FinishActivityHandler.CancelResult(scene, apiError), loginData.getCallback());
                }

            }
        }

        /**
         * The reason, or the unsupported text when the reason is empty, is followed by the guest
         * text on a new line. Confirm hands over to openLoginQuiet with LOGIN-scene data and calls
         * proceed.
         */
        private void showUnsupportedDialog(ApiError error) {
            String text = error.reason;
            if (TextUtils.isEmpty(text)) {
                text = activity.getString(R.string.netease_mpay_oversea__login_google_unsupported);
            }
            StringBuilder sb = new StringBuilder(text).append("\n").append(activity.getString(R.string.netease_mpay_oversea__login_new_guest));
            final ApiError notifyError = new ApiError(sb.toString());

            showConfirmDialog(notifyError, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    TaskNavigator.openLoginQuiet(activity,
                            new TransmissionData.LoginData(
                                    loginData.gameId,
                                    BaseRequest.Scene.LOGIN,
                                    loginData.getCallback()));
                    proceed();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    notifyError.reason = null;
                    // Re-enters onLoginError with ERR_DEFAULT, which signs out and finishes with a
                    // cancel. The reason is nulled first.
                    NewAccountLoginHandler.this.onLoginError(ServerApiCallback.ErrCode.ERR_DEFAULT, notifyError);
                }
            });

        }

        /**
         * An authorized result finishes at once without saving a record. Otherwise the Google user
         * id is compared with the stored account name.
         */
        @Override
        public void onLoginSuccess(final String ticket, final ProviderInfoResponse providerInfoResponse, boolean authorized) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (authorized) {
                //游客
                finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene,
                        ticket,
                        providerInfoResponse.userId,
                        providerInfoResponse.loginToken,
                        providerInfoResponse.loginTypes), loginData.getCallback());
                return;
            }
            final String token = ticket;
            final ProviderInfoResponse info = providerInfoResponse;
            // The record is saved only when the signed-in user id matches the stored account
            // name. A different account goes to showReselectAccount.
            if (info.userId.equals(account.accountName)) {
                // The new GOOGLE record links the record stored so far as its previous one and
                // carries the scene before it is saved.
                LoginRecord previous = (new Storage(activity, loginData.gameId).loginRecordStore()).getLoginRecord();
                LoginRecord current = new LoginRecord.LoginRecordBuilder(
                        info.userId, info.token, info.loginToken, info.account, LoginType.GOOGLE, info.loginTypes)
                        .withPrevious(previous)
                        .withScene(loginData.scene)
                        .build();
                (new Storage(activity, loginData.gameId).loginRecordStore()).saveLoginRecord(current);

                finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene,
                        token,
                        info.userId,
                        info.loginToken,
                        info.loginTypes), loginData.getCallback());

            } else {
                showReselectAccount(token, info);
            }
        }

        /**
         * The ticket is passed as the uid for the FAQ link, so the device info user id is read
         * only when the ticket is empty.
         */
        private void showReselectAccount(final String token, final ProviderInfoResponse info) {
            String uid = token;
            final String url = buildFaqUrl(uid, 1);
            String text = activity.getString(R.string.netease_mpay_oversea__login_reselect_account);
            String confirmText = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
            String cancelText = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);

            // Confirm signs out so another Google account can be chosen; cancel asks once more
            // before saving and logging in with the account just signed in.
            new AlertDialogHelper(activity).show(text, confirmText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    signOut();
                    handler.beginLogin();
                    // Set after beginLogin because the reconnect is asynchronous. The next
                    // startLogin then goes straight to silent sign-in instead of another sign-out
                    // cycle.
                    allowAutoLogin = false;
                }
            }, cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    StringBuilder msgBuilder = new StringBuilder(activity.getString(R.string.netease_mpay_oversea__login_new_account_tips));
                    ApiError error = new ApiError(msgBuilder.toString());
                    error.faqUrl = buildFaqUrl(token, 1);
                    // The record is saved and the login finished only when the helper calls
                    // onConflict; it is built the same way as for a matching account.
                    new AlertDialogHelper(activity).show(error, new AlertDialogHelper.ConflictCallback() {
                        @Override
                        public void onConflict() {
                            LoginRecord previous = (new Storage(activity, loginData.gameId).loginRecordStore()).getLoginRecord();
                            LoginRecord current = new LoginRecord.LoginRecordBuilder(
                                    info.userId, info.token, info.loginToken, info.account, LoginType.GOOGLE, info.loginTypes)
                                    .withPrevious(previous)
                                    .withScene(loginData.scene)
                                    .build();
                            (new Storage(activity, loginData.gameId).loginRecordStore()).saveLoginRecord(current);
                            finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene,
                                    token,
                                    info.userId,
                                    info.loginToken,
                                    info.loginTypes), loginData.getCallback());
                        }
                    });
                }
            }, url, false);
        }

        /**
         * Retry clears loginInProgress and resolutionPending so the new connection can start a
         * resolution again and reach startLogin. Quit opens a second dialog: confirm signs out and
         * hands over to openLoginQuiet with LOGIN-scene data, and cancel signs out and finishes
         * with a cancel carrying an empty error.
         */
        private void showRetryDialog(ApiError error) {
            String retryText = activity.getString(R.string.netease_mpay_oversea__confirm_retry);
            String quitText = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
            // Retry reconnects to Google; cancel offers to reopen the login screen or to quit.
            new AlertDialogHelper(activity).show(error.reason, retryText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    loginInProgress = false;
                    resolutionPending = false;
                    connect();
                }
            }, quitText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    StringBuilder msgBuilder = new StringBuilder(activity.getString(R.string.netease_mpay_oversea__login_new_guest_tips));

                    final ApiError error = new ApiError(msgBuilder.toString());
                    // This link replaces the one on the incoming error, so both dialogs use a type
                    // 1 link.
                    error.faqUrl = buildFaqUrl(null, 1);
                    String confirmText = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
                    String cancelText = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
                    new AlertDialogHelper(activity).show(error.reason, confirmText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            signOut();
                            TaskNavigator.openLoginQuiet(activity,
                                    new TransmissionData.LoginData(
                                            loginData.gameId,
                                            BaseRequest.Scene.LOGIN,
                                            loginData.getCallback()));
                            proceed();
                        }
                    }, cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            signOut();
                            finishHandler.finish(new FinishActivityHandler.CancelResult(scene, new ApiError(null)), loginData.getCallback());
                        }
                    }, error.faqUrl, false);
                }
            }, error.faqUrl, false);
        }
    }


}
