/*
 * Runs a Twitter sign-in for a login or bind request carried in the launching intent, and ends
 * with a login, logout or cancel result through finishHandler. onCreate reads the request, rejects
 * it when Twitter is unavailable or disabled, loads the stored login record and picks one strategy
 * object that decides how errors and successes are handled. beginLogin calls login, which either
 * reuses the active Twitter session when a stored token exists or runs the Twitter authorization
 * flow. In both cases, OAuth echo headers go to the server through a login task, and its results
 * reach the strategy through strategyCallback. Every retry caused by an error or a dialog choice
 * clears hasStoredToken first, so the retry always goes through full authorization.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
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
import com.netease.mpay.oversea.task.LowercaseSceneTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.TaskNavigator;
import com.netease.mpay.oversea.task.TwitterLoginTask;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.DeviceUserRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertDialogHelper;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Map;

public class TwitterLoginHandler extends ActivityHandler {
    private final static String TAG = TwitterLoginHandler.class.getSimpleName();

    /**
     * The request read from the "data" extra in onCreate. Its scene, gameId and callback are used
     * for every result this handler finishes with.
     */
    private TransmissionData.LoginData loginData;
    /**
     * Chosen once in onCreate. strategyCallback and the Twitter auth callback read it when they
     * fire.
     */
    private LoginStrategy strategy;
    /**
     * The latest stored login record, or null. Its account name is sent with the login tasks and
     * the FAQ lookups.
     */
    private LoginRecord storedUser;
    /**
     * True when the stored record has a non-empty access token. It lets login try the active
     * session first, and it is cleared before each retry so that later attempts authorize from
     * scratch.
     */
    private boolean hasStoredToken = false;

    /**
     * Created lazily by getTwitterAuthClient. The instance that starts authorization must be the
     * same one that receives onActivityResult.
     */
    volatile TwitterAuthClient twitterAuthClient;
    private Callback<TwitterSession> authCallback;
    private Activity activity;

    public TwitterLoginHandler(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Connects the login tasks to the current strategy. It reads the strategy field when the
     * callback runs, not when the listener is created.
     */
    private AbstractLoginTask.ResultListener strategyCallback = new AbstractLoginTask.ResultListener() {
        @Override
        public void onError(ServerApiCallback.ErrCode errCode, ApiError apiError) {
            strategy.onLoginError(errCode, apiError);
        }

        @Override
        public void onSuccess(String userId, ProviderInfoResponse userProvider, boolean userLoginSuccess) {
            strategy.onLoginSuccess(userId, userProvider, userLoginSuccess);
        }

    };

    /**
     * Base for the per-scene strategies. beginLogin restarts login, and that is how every retry
     * after an error or dialog choice is triggered.
     */
    public abstract class LoginStrategy implements LoginCallbackHandler {
        @Override
        public void beginLogin() {
            login();
        }

        @Override
        public void onLoginSuccess(final String userId, final ProviderInfoResponse userProvider, boolean userLoginSuccess) {
            LoginType loginType = userLoginSuccess ? LoginType.GUEST : LoginType.TWITTER;

            // When the server sends a non-empty confirmMessage, it is shown first, and the login
            // result is delivered only after the user presses the confirm button.
            if (!TextUtils.isEmpty(userProvider.confirmMessage)) {
                new AlertDialogHelper(activity).showMessage(userProvider.confirmMessage, activity.getString(R.string.netease_mpay_oversea__confirm_sure)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene, userId, userProvider.userId, userProvider.loginToken, userProvider.loginTypes), loginData.getCallback());
                            }
                        });
            } else {
                finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene, userId, userProvider.userId, userProvider.loginToken, userProvider.loginTypes)
                        , loginData.getCallback());
            }
        }
    }

    public class DefaultStrategy extends LoginStrategy {
        BaseRequest.Scene scene;

        public DefaultStrategy(BaseRequest.Scene scene) {
            this.scene = scene;
        }

        @Override
        public void onLoginError(ServerApiCallback.ErrCode errCode, ApiError apiError) {
            // A logout-type error after the stored session was tried means the stored token was
            // not accepted, so the flag is cleared and the user authorizes again. Because the flag
            // is now false, a second such error ends in a cancel, so this retry happens at most
            // once.
            if (errCode.isLogout() && hasStoredToken) {
                hasStoredToken = false;
                beginLogin();
            } else {
                finishHandler.finish(new FinishActivityHandler.CancelResult(scene, apiError), loginData.getCallback());
            }
        }

        @Override
        public BaseRequest.Scene getScene() {
            return scene;
        }
    }

    //绑定过程失败直接退出
    public class BindStrategy extends LoginStrategy {
        BaseRequest.Scene scene;

        public BindStrategy(BaseRequest.Scene scene) {
            this.scene = scene;
        }

        @Override
        public void onLoginError(ServerApiCallback.ErrCode errCode, ApiError apiError) {
            // Unlike DefaultStrategy, this strategy never retries a logout error, even when a
            // stored token exists; the error is passed on as a logout result.
            if (errCode.isLogout()) {
                finishHandler.finish(new FinishActivityHandler.LogoutResult(scene, apiError), loginData.getCallback());
            } else {
                finishHandler.finish(new FinishActivityHandler.CancelResult(scene, apiError), loginData.getCallback());
            }
        }

        @Override
        public BaseRequest.Scene getScene() {
            return this.scene;
        }
    }

    /**
     * Created only when a non-guest stored record exists, the scene is LOGIN and native login is
     * enabled, so storedUser is non-null in every method here. It turns ERR_RETRY errors into a
     * retry dialog and compares the returned Twitter user id with the stored account name before
     * it saves anything.
     */
    public class RetryStrategy extends LoginStrategy {
        BaseRequest.Scene scene;

        public RetryStrategy(BaseRequest.Scene scene) {
            this.scene = scene;
        }

        @Override
        public void onLoginError(ServerApiCallback.ErrCode errCode, ApiError apiError) {
            // The auth failure callback reports ERR_RETRY whenever this strategy is active, so
            // Twitter connection failures reach the dialog below. Any other code cancels.
            if (errCode.equals(ServerApiCallback.ErrCode.ERR_RETRY)) {
                showRetryDialog(apiError);
            } else {
                finishHandler.finish(new FinishActivityHandler.CancelResult(scene, apiError), loginData.getCallback());
            }
        }

        /**
         * A two-level dialog. Retry clears hasStoredToken and restarts authorization. Cancel opens
         * a second dialog that offers to continue through the quiet login flow, and that dialog's
         * own cancel finishes with an ApiError built from null.
         */
        private void showRetryDialog(ApiError apiError) {
            String okLabel = activity.getString(R.string.netease_mpay_oversea__confirm_retry);
            String cancelLabel = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
            new AlertDialogHelper(activity).showConfirm(apiError.reason, okLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hasStoredToken = false;
                            beginLogin();
                        }
                    }
                    , cancelLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String tips =activity.getString(R.string.netease_mpay_oversea__login_new_guest_tips);
                            ApiError error = new ApiError(tips);
                            error.faqUrl = loadFaqUrl(null, 1);
                            String okLabel = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
                            String cancelLabel = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
                            new AlertDialogHelper(activity).showConfirm(error.reason, okLabel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The quiet login gets a new LoginData in the LOGIN
                                            // scene but keeps the original callback.
                                            TaskNavigator.openLoginQuiet(activity, new TransmissionData.LoginData(loginData.gameId, BaseRequest.Scene.LOGIN, loginData.getCallback()));
                                            proceed();
                                        }
                                    }
                                    , cancelLabel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finishHandler.finish(new FinishActivityHandler.CancelResult(scene, new ApiError(null)), loginData.getCallback());
                                        }
                                    }, error.faqUrl, false);
                        }
                    }, apiError.faqUrl, false);
        }

        @Override
        public void onLoginSuccess(final String userId, final ProviderInfoResponse userProvider, boolean userLoginSuccess) {
            // When userLoginSuccess is true, the handler finishes without touching the stored
            // records. Otherwise it compares the returned user id with the stored account name: a
            // match saves a Twitter record and finishes, and a mismatch asks the user what to do.
            if (userLoginSuccess) {
                finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene, userId, userProvider.userId, userProvider.loginToken, userProvider.loginTypes), loginData.getCallback());
                return;
            } else {
                if (userProvider.userId.equals(storedUser.accountName)) {
                    // The new record links to the current one through withPrevious and carries
                    // this request's scene. It is saved before the result is delivered.
                    LoginRecord previous = new Storage(activity, loginData.gameId).loginRecordStore().getLoginRecord();
                    LoginRecord theLast = new LoginRecord.LoginRecordBuilder(userProvider.userId,
                            userProvider.token,
                            userProvider.loginToken,
                            userProvider.account,
                            LoginType.TWITTER,
                            userProvider.loginTypes)
                            .withPrevious(previous).withScene(loginData.scene).build();

                    new Storage(activity, loginData.gameId).loginRecordStore().saveLoginRecord(theLast);

                    finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene, userId, userProvider.userId, userProvider.loginToken, userProvider.loginTypes)
                            , loginData.getCallback());
                } else {
                    showAccountChoiceDialog(userId, userProvider);
                }
            }
        }

        /**
         * The positive button clears hasStoredToken and restarts the login, so the next attempt
         * goes through Twitter authorization. The negative button leads to a conflict dialog;
         * confirming it saves and finishes exactly as the matching-account path does.
         */
        private void showAccountChoiceDialog(final String userId, final ProviderInfoResponse userProvider) {
            String faqUrl = loadFaqUrl(userId, 1);

            String reselectLabel = activity.getString(R.string.netease_mpay_oversea__login_reselect_account);
            String newAccountLabel = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
            String cancelLabel = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);

            new AlertDialogHelper(activity).showConfirm(reselectLabel, newAccountLabel
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hasStoredToken = false;
                            beginLogin();
                        }
                    }, cancelLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final ApiError apiError = new ApiError(activity.getString(R.string.netease_mpay_oversea__login_new_account_tips));
                            apiError.faqUrl = loadFaqUrl(userId, 1);

                            new AlertDialogHelper(activity).showConflict(apiError, new AlertDialogHelper.ConflictCallback() {
                                @Override
                                public void onConflict() {
                                    LoginRecord previous = new Storage(activity, loginData.gameId).loginRecordStore().getLoginRecord();
                                    LoginRecord newRecord = new LoginRecord.LoginRecordBuilder(userProvider.userId
                                            , userProvider.token, userProvider.loginToken, userProvider.account, LoginType.TWITTER, userProvider.loginTypes)
                                            .withPrevious(previous).withScene(loginData.scene).build();
                                    new Storage(activity, loginData.gameId).loginRecordStore().saveLoginRecord(newRecord);

                                    finishHandler.finish(new FinishActivityHandler.LoginResult(loginData.scene, userId, userProvider.userId, userProvider.loginToken, userProvider.loginTypes), loginData.getCallback());
                                }
                            });
                        }
                    }, faqUrl, false);
        }


        @Override
        public BaseRequest.Scene getScene() {
            return scene;
        }
    }


    /**
     * Starts Twitter authorization and routes the outcome to the strategy. A failure becomes a
     * tagged error with a FAQ link. A success is turned into echo headers that a server task
     * verifies.
     */
    private void authorizeTwitter() {
        authCallback = new Callback<TwitterSession>() {
            @Override
            public void failure(TwitterException e) {
                Log.d(TAG, "error:" + e.getMessage());
                int title = R.string.netease_mpay_oversea__login_twitter_connect_err;
                ServerApiCallback.ErrCode errCode = ServerApiCallback.ErrCode.ERR_DEFAULT;
                // Under RetryStrategy, the error is marked ERR_RETRY, so
                // RetryStrategy.onLoginError shows its retry dialog instead of cancelling.
                if (strategy instanceof RetryStrategy) {
                    title = R.string.netease_mpay_oversea__login_twitter_connect_retry;
                    errCode = ServerApiCallback.ErrCode.ERR_RETRY;
                }

                Tag tag = new Tag.TagBuilder(loginData.gameId).withLabelRes(activity, title).withDetailId(activity, null).build();
                ApiError error = new ApiError(tag.getValue());
                error.faqUrl = loadFaqUrl(null, 5);
                strategy.onLoginError(errCode, error);
            }

            @Override
            public void success(Result<TwitterSession> result) {
                String echoHeaders = buildEchoHeadersJson(result.data);
                if (!TextUtils.isEmpty(echoHeaders)) {
                    // RetryStrategy sends through LowercaseSceneTask, which takes no bind uid or
                    // token. The other strategies use TwitterLoginTask, which gets the bind uid
                    // and token only when the request is BindData.
                    if (strategy instanceof RetryStrategy) {
                        new LowercaseSceneTask(activity, loginData.gameId
                                , echoHeaders
                                , (storedUser == null) ? null : storedUser.accountName
                                , strategy.getScene()
                                , strategyCallback).execute();
                    } else {
                        new TwitterLoginTask(activity, loginData.gameId
                                , echoHeaders
                                , (storedUser == null) ? null : storedUser.accountName
                                , (loginData instanceof TransmissionData.BindData) ? ((TransmissionData.BindData) loginData).bindUid : null
                                , (loginData instanceof TransmissionData.BindData) ? ((TransmissionData.BindData) loginData).bindToken : null
                                , strategy.getScene()
                                , strategyCallback).execute();
                    }
                } else {
                    // If no headers could be built, this is handled as a plain connection error,
                    // with ERR_DEFAULT even under RetryStrategy.
                    ServerApiCallback.ErrCode errCode = ServerApiCallback.ErrCode.ERR_DEFAULT;
                    Tag tag = new Tag.TagBuilder(loginData.gameId).withLabelRes(activity, R.string.netease_mpay_oversea__login_twitter_connect_err).withDetailId(activity, null).build();
                    ApiError error = new ApiError(tag.getValue());
                    error.faqUrl = loadFaqUrl(null, 5);
                    strategy.onLoginError(errCode, error);
                }
            }
        };

        // The outcome arrives through onActivityResult, which passes it to this same client, and
        // the client then invokes authCallback.
        getTwitterAuthClient().authorize(activity, authCallback);
    }

    /**
     * The session is reused only in the LOGIN scene with a stored token. When there is no active
     * session or no headers can be built, the code falls through to full authorization.
     */
    private void login() {
        // The SDK is initialized on every attempt, including retries triggered through beginLogin.
        initTwitter(activity);

        // Reuse the active Twitter session when a stored token exists
        if (strategy.getScene().equals(BaseRequest.Scene.LOGIN) && hasStoredToken) {
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            if (session != null) {
                String echoHeaders = buildEchoHeadersJson(session);
                if (!TextUtils.isEmpty(echoHeaders)) {
                    // This reuse path always sends through TwitterLoginTask, even under
                    // RetryStrategy, unlike the authorization success path.
                    new TwitterLoginTask(activity, loginData.gameId
                            , echoHeaders
                            , (storedUser == null) ? null : storedUser.accountName
                            , (loginData instanceof TransmissionData.BindData) ? ((TransmissionData.BindData) loginData).bindUid : null
                            , (loginData instanceof TransmissionData.BindData) ? ((TransmissionData.BindData) loginData).bindToken : null
                            , strategy.getScene()
                            , strategyCallback).execute();
                    return;
                }
            }
        }

        authorizeTwitter();
    }


    /**
     * Builds the OAuth Echo headers for Twitter's verify-credentials call and returns them as a
     * JSON object that maps each header name to its value. A null session gives null.
     */
    public static String buildEchoHeadersJson(TwitterSession session) {
        String echoHeaders;
        if (session == null) {
            echoHeaders = null;
        } else {
            TwitterAuthToken authToken = session.getAuthToken();
            // Needs TwitterCore to be initialized; login calls initTwitter before either caller
            // reaches this point.
            TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
            OAuthSigning signing = new OAuthSigning(authConfig, authToken);
            Map<String, String> headers = signing.getOAuthEchoHeadersForVerifyCredentials();
            JsonObject obj = new JsonObject();
            for (Map.Entry<String, String> requestHeader : headers.entrySet()) {
                obj.addProperty(requestHeader.getKey(), requestHeader.getValue());
            }
            echoHeaders = obj.toString();
        }
        return echoHeaders;
    }

    /**
     * The uid hint is the given uid if non-empty, otherwise the authorized device user
     * id, otherwise null. The stored account name is passed separately.
     */
    private String loadFaqUrl(String uid, int faq) {
        String uidHint = null;
        if (!TextUtils.isEmpty(uid)) {
            uidHint = uid;
        } else {
            DeviceInfoStore deviceInfoStore = new DeviceInfoStore(activity, loginData.gameId);
            TokenInfo deviceAuthorized = deviceInfoStore.getDeviceInfo();
            if (deviceAuthorized != null) {
                uidHint = deviceAuthorized.userId;
            }
        }
        // Callers pass faq 1 from the account dialogs and 5 from Twitter connection errors, and
        // the value is forwarded unchanged.
        return DeviceUserRequest.ClientErrorRequest.fetchClientUrl(activity, loginData.gameId, uidHint, storedUser != null ? storedUser.accountName : null, faq);
    }


    /**
     * Reads this app's key and secret through PlatformChecks and initializes the Twitter SDK, with
     * debug output switched on when AppConfig.debugMode is set.
     */
    public static void initTwitter(Activity activity) {
        String key = PlatformChecks.getTwitterKey(activity);
        String secret = PlatformChecks.getTwitterSecret(activity);
        TwitterAuthConfig authConfig = new TwitterAuthConfig(key, secret);
        Twitter.initialize(new TwitterConfig.Builder(activity)
                .twitterAuthConfig(authConfig).debug(AppConfig.debugMode).build());
    }

    /**
     * The LoginData is stored under the "data" extra, the same key onCreate reads back.
     */
    public static void launchTwitterLogin(Activity context, TransmissionData.LoginData loginData) {
        Intent intent = new Intent();
        intent.putExtra("data", loginData);
        MpayActivity.launchTwitterLogin(context, intent);
    }

    private TwitterAuthClient getTwitterAuthClient() {
        if (twitterAuthClient == null) {
            // Double-checked locking with the volatile field makes sure only one client is created
            // per handler, even across threads. The lock object is shared by all instances.
            synchronized (TwitterLoginHandler.class) {
                if (twitterAuthClient == null) {
                    twitterAuthClient = new TwitterAuthClient();
                }
            }
        }
        return twitterAuthClient;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored; only the auth client's own result is
        // forwarded.
        if (requestCode == getTwitterAuthClient().getRequestCode())
            getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        // Back always cancels with the request's scene and reports that the event was consumed.
        finishHandler.finish(new FinishActivityHandler.CancelResult(loginData.scene), loginData.getCallback());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        try {
            // A missing extra leaves loginData null. An object of another type fails the cast, the
            // failure is logged, and loginData also stays null; the check below handles both
            // cases.
            loginData = (TransmissionData.LoginData) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        if (loginData == null || !(loginData instanceof TransmissionData.LoginData)) {
            // Without a request there is no callback to report to, so the handler finishes with a
            // null callback and the default LOGIN scene.
            finishHandler.finish(new FinishActivityHandler.CancelResult(BaseRequest.Scene.LOGIN), null);
            return;
        }
        if (!PlatformChecks.isTwitterAvailable(activity) || !MpayAppInstance.getInstance().getAppConfig().isLoginEnabled(LoginType.TWITTER)) {
            // The scene falls back to LOGIN when the request has none.
            finishHandler.finish(new FinishActivityHandler.CancelResult((loginData.scene == null ? BaseRequest.Scene.LOGIN : loginData.scene)
                            , new ApiError(new Tag.TagBuilder(loginData.gameId)
                                .withLabelRes(activity, R.string.netease_mpay_oversea__login_twitter_connect_err)
                                .withDetailId(activity, 30).build()
                                .getValue())
                    ), loginData.getCallback());
            return;
        }

        storedUser = new Storage(activity, loginData.gameId).loginRecordStore().getLoginRecord();

        // BIND_USER always uses BindStrategy. A LOGIN request with a stored non-guest record and
        // native login enabled uses RetryStrategy. Everything else uses DefaultStrategy. For
        // example, a stored TWITTER record with scene LOGIN and native login on gives
        // RetryStrategy, while the same request with a GUEST record gives DefaultStrategy.
        if (loginData.scene == BaseRequest.Scene.BIND_USER) {
            strategy = new BindStrategy(loginData.scene);
        } else if (storedUser != null && storedUser.currentType != LoginType.GUEST && loginData.scene == BaseRequest.Scene.LOGIN && AppConfig.nativeLoginEnabled) {
            strategy = new RetryStrategy(loginData.scene);
        } else {
            strategy = new DefaultStrategy(loginData.scene);
        }

        // Must be set before beginLogin, because login reads it to decide whether to reuse the
        // active session.
        if (storedUser != null && !TextUtils.isEmpty(storedUser.accessToken)) {
            hasStoredToken = true;
        }

        strategy.beginLogin();
    }
}
