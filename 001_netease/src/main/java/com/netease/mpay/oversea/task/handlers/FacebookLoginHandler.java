/*
 * Runs a Facebook sign-in and turns its outcome into one finish call on finishHandler. onCreate
 * reads the LoginData that start packs into the intent and loads the stored login record. It then
 * either replays stored Facebook credentials through requestLogin or opens the Facebook SDK login
 * through startFacebookLogin. The SDK callback sends the new token either to requestLogin or, when
 * onCreate set up an AccountCallback to rebind an account that has a name but no access token, to
 * that callback's binding request. The fields loginData, storedAccount, autoLogin and
 * nativeLoginAllowed are shared across these steps and decide retries, dialogs and whether the
 * next login is web-only.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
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
import com.netease.mpay.oversea.task.ExtendedRequestTask;
import com.netease.mpay.oversea.task.FacebookLoginTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.TaskNavigator;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.DeviceUserRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertDialogHelper;

public class FacebookLoginHandler extends ActivityHandler {
    /**
     * Read from the intent in onCreate; it stays null if the extra is missing or has the wrong
     * type, and onCreate then finishes at once.
     */
    private TransmissionData.LoginData loginData;
    /**
     * Stored login record for loginData.gameId, loaded once in onCreate; it may be null, and
     * supplies the account name sent to the server and used in FAQ links.
     */
    private LoginRecord storedAccount;
    /**
     * Non-null only in rebind mode, set in onCreate; the SDK callbacks check it to choose between
     * binding with retry dialogs and a plain login that cancels on failure.
     */
    private AccountCallback accountCallback;
    /**
     * True only while onCreate replays stored credentials; a logout error then falls back to
     * interactive login once, because startFacebookLogin resets it to false.
     */
    private boolean autoLogin;
    /**
     * Created lazily on the first startFacebookLogin so the SDK callback is registered once;
     * onActivityResult forwards to it only after it exists.
     */
    private CallbackManager callbackManager;

    /**
     * Cleared when the bound account differs from the stored one, which forces the next
     * startFacebookLogin to use the web view only; set again after a matching bind.
     */
    private boolean nativeLoginAllowed = true;

    public FacebookLoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * Falls back to the device user id stored for this game when no uid is given, as in
     * buildFaqUrl(null, 4) after a Facebook SDK failure. It then pairs that id with the stored
     * account name, or null, to fetch the help link for the error code.
     */
    private String buildFaqUrl(String uid, int errCode) {
        if (TextUtils.isEmpty(uid)) {
            DeviceInfoStore deviceInfoStore = new DeviceInfoStore(activity, loginData.gameId);
            TokenInfo tokenInfo = deviceInfoStore.getDeviceInfo();
            uid = tokenInfo == null ? null : tokenInfo.userId;
        }
        String accountName = (storedAccount != null) ? storedAccount.accountName : null;
        return DeviceUserRequest.ClientErrorRequest.fetchClientUrl(activity, loginData.gameId, uid, accountName, errCode);
    }

    /**
     * Puts loginData under the "data" key, which onCreate reads back.
     */
    public static void start(Activity activity, TransmissionData.LoginData loginData) {
        Intent intent = new Intent();
        intent.putExtra("data", loginData);
        MpayActivity.launchFacebookLogin(activity, intent);
    }

    /**
     * Rebind flow: after Facebook login it asks the server to bind the token, then compares the
     * returned account with the stored one. Its userId and token fields hold the Facebook
     * credentials, not the game uid that its methods receive as parameters.
     */
    public class AccountCallback implements LoginCallbackHandler {
        private String userId;
        private String token;

        /**
         * Must be called before beginLogin, which does nothing if either value is empty.
         */
        public void setCredentials(String userId, String token) {
            this.token = token;
            this.userId = userId;
        }

        /**
         * Shown when the bound account differs from the stored one. Turning off native login makes
         * a retry use the web view, so the user can pick another Facebook account. Declining
         * accepts and saves the returned account. The link uses the game uid and the returned
         * account id with code 1.
         */
        private void showReselectDialog(final String userId, final ProviderInfoResponse info) {
            nativeLoginAllowed = false;
            final String faqUrl = DeviceUserRequest.ClientErrorRequest.fetchClientUrl(activity,
                    loginData.gameId, userId, info.userId, 1);
            String msg = activity.getString(R.string.netease_mpay_oversea__login_reselect_account);
            String ok = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
            String no = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
            new AlertDialogHelper(activity).showConfirm(msg,
                    ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry goes back through startFacebookLogin, which is now
                            // web-view-only.
                            startFacebookLogin();
                        }
                    }, no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StringBuilder sb = new StringBuilder(activity.getString(R.string.netease_mpay_oversea__login_new_account_tips));

                            ApiError newError = new ApiError(sb.toString());
                            newError.faqUrl = buildFaqUrl(userId, 1);

                            // The new account is saved and reported only from this dialog's
                            // onConflict callback.
                            new AlertDialogHelper(activity).showError(newError, new AlertDialogHelper.ConflictCallback() {
                                @Override
                                public void onConflict() {
                                    Storage storage = new Storage(activity, loginData.gameId);
                                    LoginRecord storeLoginRecord = storage
                                            .loginRecordStore().getLoginRecord();
                                    // The new record keeps the stored one as its previous record
                                    // and carries this callback's Facebook credentials, so a later
                                    // LOGIN can replay them.
                                    LoginRecord loginRecord = new LoginRecord
                                            .LoginRecordBuilder(info.userId, info.token,
                                            info.loginToken, info.account,
                                            LoginType.FACEBOOK,
                                            info.loginTypes).withPrevious(storeLoginRecord)
                                            .withCredentials(new LoginRecord.FacebookCredentials(AccountCallback.this.userId,
                                                    AccountCallback.this.token))
                                            .withScene(loginData.scene).build();
                                    new Storage(
                                            activity,
                                            loginData.gameId).loginRecordStore().saveLoginRecord(loginRecord);
                                    // userId here is the uid from the binding task, while
                                    // info.userId is the account the server returned.
                                    finishHandler.finish(new FinishActivityHandler.LoginResult(
                                            loginData.scene, userId, info.userId, info.loginToken, info.loginTypes),
                                            loginData.getCallback());
                                }
                            });
                        }
                    }, faqUrl, false);
        }

        /**
         * Reached for any ERR_RETRY, from binding or from the Facebook SDK in rebind mode. Retry
         * restarts the Facebook login. Cancel opens a second dialog that either starts a quiet
         * login for this game or finishes with a cancel.
         */
        private void showRetryDialog(final ApiError error) {
            final String ok = activity.getString(R.string.netease_mpay_oversea__confirm_retry);
            String no = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
            new AlertDialogHelper(activity).showConfirm(error.reason, ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startFacebookLogin();
                }
            }, no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StringBuilder sb = new StringBuilder(
                            activity.getString(R.string
                                    .netease_mpay_oversea__login_new_guest_tips));
                    ApiError newError = new ApiError(sb.toString());
                    newError.faqUrl = buildFaqUrl(null, 1);

                    String ok = activity
                            .getString(R.string.netease_mpay_oversea__confirm_sure);
                    String no = activity
                            .getString(R.string.netease_mpay_oversea__confirm_cancel);
                    new AlertDialogHelper(activity).showConfirm(newError.reason,
                            ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A fresh LoginData is built rather than reusing loginData, so
                                    // the quiet login always runs in the LOGIN scene with the same
                                    // callback.
                                    TaskNavigator.openLoginQuiet(activity, new TransmissionData
                                            .LoginData(loginData.gameId, BaseRequest.Scene.LOGIN,
                                            loginData.getCallback()
                                    ));
                                    proceed();
                                }
                            },
                            no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining both dialogs ends the flow as a cancel in the
                                    // original scene.
                                    finishHandler.finish(new FinishActivityHandler.CancelResult(
                                            loginData.scene), loginData.getCallback());
                                }
                            },
                            newError.faqUrl,
                            false);
                }
            }, error.faqUrl, false);
        }

        /**
         * The task's result is routed through this callback's own onLoginError and onLoginSuccess, so
         * binding failures reach the same retry dialog.
         */
        private void requestBinding(String userId, String token) {
            // Sends the Facebook credentials and scene, plus the stored account name or null when
            // no record exists.
            ExtendedRequestTask bindTask = new ExtendedRequestTask(activity,
                    loginData.gameId,
                    userId,
                    token,
                    loginData.scene,
                    (storedAccount != null) ? storedAccount.accountName : null,
                    new AbstractLoginTask.ResultListener() {
                        @Override
                        public void onError(ServerApiCallback.ErrCode errCode, ApiError error) {
                            AccountCallback.this.onLoginError(errCode, error);
                        }

                        @Override
                        public void onSuccess(String uid, ProviderInfoResponse info, boolean rebound) {
                            AccountCallback.this.onLoginSuccess(uid, info, rebound);
                        }
                    }
            );
            bindTask.execute();
        }

        @Override
        public BaseRequest.Scene getScene() {
            return null;
        }

        @Override
        public void beginLogin() {
            // Binding starts only when both credentials were set; otherwise the call does nothing
            // and nothing finishes the handler.
            if (!(TextUtils.isEmpty(userId) || TextUtils.isEmpty(token))) {
                requestBinding(userId, token);
            }
        }

        @Override
        public void onLoginError(ServerApiCallback.ErrCode errCode, ApiError error) {
            // Only ERR_RETRY opens the retry dialog; every other code finishes with a cancel that
            // carries the error.
            if (errCode.equals(ServerApiCallback.ErrCode.ERR_RETRY)) {
                showRetryDialog(error);
            } else {
                finishHandler.finish(new FinishActivityHandler.CancelResult(loginData.scene, error),
                        loginData.getCallback());
            }
        }

        @Override
        public void onLoginSuccess(String userId, ProviderInfoResponse info, boolean rebound) {
            // A rebound result is reported directly, with no storage write and no account
            // comparison.
            if (rebound) {
                finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene, userId,
                            info.userId, info.loginToken,
                            info.loginTypes),
                        loginData.getCallback());
            } else {
                // storedAccount is non-null here because onCreate creates an AccountCallback only
                // when a stored record exists. Matching ids mean the stored account was rebound to
                // this Facebook login.
                if (info.userId.equals(storedAccount.accountName)) {
                    // Turns native login back on for later attempts after a web-view retry from
                    // the reselect dialog.
                    nativeLoginAllowed = true;
                    Storage storage = new Storage(activity, loginData.gameId);
                    LoginRecord storeLoginRecord = storage
                            .loginRecordStore().getLoginRecord();
                    LoginRecord loginRecord =
                            new LoginRecord.LoginRecordBuilder(info.userId, info.token, info.loginToken,
                                    info.account, LoginType.FACEBOOK, info.loginTypes)
                                    .withPrevious(storeLoginRecord)
                                    .withCredentials(new LoginRecord
                                                    .FacebookCredentials(this.userId, this.token))
                                    .withScene(loginData.scene).build();
                    new Storage(activity, loginData.gameId)
                            .loginRecordStore().saveLoginRecord(loginRecord);
                    finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene, userId,
                            info.userId, info.loginToken, info.loginTypes), loginData.getCallback());
                } else {
                    // A different account came back, so the user chooses between retrying and
                    // switching to it.
                    showReselectDialog(userId, info);
                }
            }
        }
    }

    /**
     * Sends Facebook credentials to the server through FacebookLoginTask. The bind uid and token
     * are passed only when loginData is BindData and are null otherwise. The last flag is true for
     * any scene other than LOGIN, such as SWITCH_ACCOUNT.
     */
    private void requestLogin(String userId, String token) {
        FacebookLoginTask loginTask = new FacebookLoginTask(activity,
                loginData.gameId,
                userId, token,
                (loginData instanceof TransmissionData.BindData) ? ((TransmissionData.BindData) loginData).bindUid : null,
                (loginData instanceof TransmissionData.BindData) ? ((TransmissionData.BindData)loginData).bindToken : null,
                loginData.scene,
                storedAccount != null ? storedAccount.accountName : null,
                BaseRequest.Scene.LOGIN != loginData.scene,
                new AbstractLoginTask.ResultListener() {
                    @Override
                    public void onError(ServerApiCallback.ErrCode errCode, ApiError error) {
                        // A logout error during a stored-credential replay (autoLogin true) falls
                        // back to interactive Facebook login. Otherwise, including a second
                        // failure after that login, it finishes as a logout.
                        if (errCode.isLogout()) {
                            if (autoLogin) {
                                startFacebookLogin();
                            } else {
                                finishHandler.finish(
                                        new FinishActivityHandler
                                                .LogoutResult(loginData.scene, error),
                                        loginData.getCallback());
                            }
                        } else {
                            // Any other error ends as a cancel that carries the server's error.
                            finishHandler.finish(
                                    new FinishActivityHandler.CancelResult(loginData.scene, error),
                                    loginData.getCallback());
                        }
                    }

                    @Override
                    public void onSuccess(final String userId, final ProviderInfoResponse info, final boolean rebound) {
                        // A server confirmation message must be acknowledged before success is
                        // reported; an empty or null message skips the alert.
                        if (!TextUtils.isEmpty(info.confirmMessage)) {
                            String ok = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
                            AlertDialogHelper helper = new AlertDialogHelper(activity);
                            helper.showAlert(info.confirmMessage, ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishSuccess(userId, info, rebound);
                                }
                            });
                        } else {
                            finishSuccess(userId, info, rebound);
                        }
                    }

                    // Reports the uid from the task together with the account id, login token and
                    // login types from the response.
                    private void finishSuccess(String userId, ProviderInfoResponse info, boolean rebound) {
                        finishHandler.finish(
                                new FinishActivityHandler.LoginResult(loginData.scene,
                                        userId, info.userId, info.loginToken, info.loginTypes),
                                loginData.getCallback());
                    }
                }
        );
        loginTask.execute();
    }

    /**
     * True only for a non-null record that holds credentials and whose current type equals the
     * given one; onCreate and startFacebookLogin call it with FACEBOOK.
     */
    private boolean isStoredFacebookLogin(LoginRecord loginRecord, LoginType currentLoginType) {
        return (loginRecord != null) && (loginRecord.hasCredentials())
                && (currentLoginType == loginRecord.currentType);
    }

    private void startFacebookLogin() {
        // The SDK is initialised and the callback registered only on the first call, so retries
        // from dialogs reuse the same CallbackManager.
        if(callbackManager == null) {
            FacebookSdk.sdkInitialize(activity);
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            handleLoginResult(loginResult);
                        }

                        void handleLoginResult(LoginResult loginResult) {
                            // Reads the SDK's current token rather than the LoginResult; a missing
                            // token, user id or token string counts as a connection error.
                            AccessToken accessToken = AccessToken.getCurrentAccessToken();
                            if (accessToken == null || TextUtils.isEmpty(accessToken.getUserId())
                                    || TextUtils.isEmpty(accessToken.getToken())) {

                                ApiError error = new ApiError(
                                        activity.getString(R.string.netease_mpay_oversea__login_facebook_connect_err));
                                error.faqUrl = buildFaqUrl(null, 4);
                                // In rebind mode the message is replaced with the retry text and
                                // sent as ERR_RETRY, which opens the retry dialog; otherwise the
                                // flow cancels.
                                if (accountCallback != null) {
                                    error.reason = activity.getString(R.string.netease_mpay_oversea__login_facebook_connect_retry);
                                    accountCallback.onLoginError(ServerApiCallback.ErrCode.ERR_RETRY, error);
                                } else {
                                    finishHandler.finish(
                                            new FinishActivityHandler.CancelResult(
                                                    loginData.scene, error), loginData.getCallback());
                                }
                            } else {
                                // The rebind path goes through AccountCallback.beginLogin, which
                                // starts the binding request.
                                if (accountCallback != null) {
                                    accountCallback.setCredentials(
                                            accessToken.getUserId(), accessToken.getToken());
                                    accountCallback.beginLogin();
                                } else {
                                    // Plain login sends the new token to the server. autoLogin is
                                    // already false at this point, so a logout error finishes
                                    // instead of restarting login.
                                    requestLogin(accessToken.getUserId(), accessToken.getToken());
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling the Facebook dialog can be retried in rebind mode but
                            // ends the flow otherwise; both paths use FAQ code 4.
                            if (accountCallback != null) {
                                String text = new Tag.TagBuilder(loginData.gameId)
                                        .withLabelRes(activity,
                                                R.string
                                                        .netease_mpay_oversea__login_facebook_connect_retry)
                                        .withDetailId(activity, null)
                                        .build().getValue();
                                ApiError error = new ApiError(text);
                                error.faqUrl = buildFaqUrl(null, 4);
                                accountCallback.onLoginError(
                                        ServerApiCallback.ErrCode.ERR_RETRY, error);
                            } else {
                                String text = new Tag.TagBuilder(loginData.gameId)
                                        .withLabelRes(activity,
                                                R.string
                                                        .netease_mpay_oversea__login_facebook_cancel)
                                        .withDetailId(activity, null)
                                        .build().getValue();
                                ApiError error = new ApiError(text);
                                error.faqUrl = buildFaqUrl(null, 4);
                                finishHandler.finish(
                                        new FinishActivityHandler.CancelResult(loginData.scene, error),
                                        loginData.getCallback());
                            }
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            // The connection-error text is built first; in rebind mode the reason
                            // is replaced with the retry text before the retry dialog opens.
                            String text = new Tag.TagBuilder(loginData.gameId)
                                    .withLabelRes(activity,
                                            R.string
                                                    .netease_mpay_oversea__login_facebook_connect_err)
                                    .withDetailId(activity, null)
                                    .build().getValue();
                            ApiError error = new ApiError(text);
                            error.faqUrl = buildFaqUrl(null, 4);
                            if (accountCallback != null) {
                                String msg = new Tag.TagBuilder(loginData.gameId)
                                        .withLabelRes(activity, R.string
                                                .netease_mpay_oversea__login_facebook_connect_retry)
                                        .withDetailId(activity, null)
                                        .build().getValue();
                                error.reason = msg;
                                accountCallback.onLoginError(ServerApiCallback.ErrCode.ERR_RETRY,
                                        error);
                            } else {
                                finishHandler.finish(
                                        new FinishActivityHandler.CancelResult(loginData.scene, error),
                                        loginData.getCallback());
                            }
                        }
                    });
        }

        // Web-only login when switching a stored Facebook account or after an account mismatch
        final boolean manualSwitch = ((BaseRequest.Scene.SWITCH_ACCOUNT == loginData.scene) && isStoredFacebookLogin(storedAccount, LoginType.FACEBOOK));
        // Example: scene SWITCH_ACCOUNT with a stored Facebook record that has credentials gives
        // manualSwitch true and WEB_VIEW_ONLY. A LOGIN after the reselect dialog cleared
        // nativeLoginAllowed is also web-only. Every other case uses NATIVE_WITH_FALLBACK.
        final boolean forceWebView = manualSwitch || !nativeLoginAllowed;
        // Logging out first drops any current Facebook session, so the next current access token
        // comes from this login.
        LoginManager.getInstance().logOut();

        if (forceWebView) {
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
        } else {
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        }
        // Reset so that a logout error from the following requestLogin finishes instead of
        // starting login yet again.
        autoLogin = false;
        // The result comes back through onActivityResult to the callback registered above.
        LoginManager.getInstance().logInWithReadPermissions(activity, SocialLoginHelper.getFacebookPermissions());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding happens only after startFacebookLogin has created the CallbackManager;
        // results that arrive earlier reach only the superclass.
        super.onActivityResult(requestCode, resultCode, data);
        if(callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back always cancels in the current scene and consumes the event.
        finishHandler.finish(
                new FinishActivityHandler.CancelResult(loginData.scene),
                loginData.getCallback());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();
        try {
            // A failed cast is logged and leaves loginData null, which leads to the final branch.
            loginData = (TransmissionData.LoginData) intent
                    .getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }

        // Continues only with a LoginData read from the intent.
        if (!(loginData == null || !(loginData instanceof TransmissionData.LoginData))) {
            // Facebook must be both present on the platform and enabled in the app config.
            if (PlatformChecks.isFacebookAvailable()
                    && MpayAppInstance.getInstance().getAppConfig().isLoginEnabled(LoginType.FACEBOOK)) {
                autoLogin = false;
                storedAccount = new Storage(activity, loginData.gameId)
                        .loginRecordStore().getLoginRecord();
                // Rebind mode needs a stored record with an account name but no access token, the
                // LOGIN scene and rebinding enabled. Example: accountName set, accessToken empty
                // and scene LOGIN create an AccountCallback; the same record in SWITCH_ACCOUNT
                // does not.
                if (storedAccount != null && TextUtils.isEmpty(storedAccount.accessToken) &&
                        !TextUtils.isEmpty(storedAccount.accountName)
                        && (loginData.scene == BaseRequest.Scene.LOGIN) && AppConfig.accountRebindEnabled) {
                    accountCallback = new AccountCallback();
                }

                // The record's credentials are read as FacebookCredentials because its current
                // type is FACEBOOK; both the uid and the token must be non-empty to skip the
                // interactive login.
                if ((BaseRequest.Scene.LOGIN == loginData.scene) && isStoredFacebookLogin(storedAccount, LoginType.FACEBOOK)) {
                    LoginRecord.FacebookCredentials fbCredentials =
                            (LoginRecord.FacebookCredentials) storedAccount.getCredentials();
                    if ((fbCredentials != null) && !TextUtils.isEmpty(fbCredentials.uid)
                            && !TextUtils.isEmpty(fbCredentials.accessToken)) {
                        autoLogin = true;
                        requestLogin(fbCredentials.uid, fbCredentials.accessToken);
                        return;
                    }
                }
                // Reached when there are no usable stored credentials or the scene is not LOGIN,
                // so the Facebook login opens.
                startFacebookLogin();
            } else {
                // Facebook is unavailable or turned off: cancel with detail id 30, and use the
                // LOGIN scene when the scene is null.
                String text = new Tag.TagBuilder(loginData.gameId)
                        .withLabelRes(activity, R.string.netease_mpay_oversea__login_facebook_connect_err)
                        .withDetailId(activity, Integer.valueOf(30))
                        .build().getValue();
                ApiError error = new ApiError(text);
                finishHandler.finish(
                        new FinishActivityHandler.CancelResult(
                                (loginData.scene == null) ? BaseRequest.Scene.LOGIN : loginData.scene, error),
                        loginData.getCallback());
            }
        } else {
            // No LoginData could be read, so there is no callback to pass; cancel in the LOGIN
            // scene with a null callback.
            finishHandler.finish(
                    new FinishActivityHandler.CancelResult(BaseRequest.Scene.LOGIN),
                    null);
        }
    }
}
