/*
 * Implements the Twitter re-login. It initialises Twitter Kit and turns the active session into an
 * OAuth Echo header JSON. It then sends that, with the stored account name, to the server through
 * TwitterLoginTask in the REFRESH scene, and returns the task's result directly.
 */
package com.netease.mpay.oversea.task.login;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.task.DataStructure;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.TwitterLoginTask;
import com.netease.mpay.oversea.task.handlers.TransmissionData;
import com.netease.mpay.oversea.task.handlers.TwitterLoginHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.twitter.sdk.android.core.TwitterCore;

/**
 * Re-login with the session Twitter Kit keeps, sent as OAuth Echo headers.
 */
public class TwitterLogin extends LoginHandler {
    public TwitterLogin(Activity activity, TransmissionData.LoginData loginData, LoginRecord account) {
        super(activity, loginData, account);
    }

    @Override
    public DataStructure.StInfo<ProviderInfoResponse> login() {
        // Initialized first (the game may have started again) so the kept session can be signed.
        TwitterLoginHandler.initTwitter(activity);
        String echoHeaders = TwitterLoginHandler.buildEchoHeadersJson(TwitterCore.getInstance().getSessionManager().getActiveSession());
        // No active session gives no headers. The account then counts as logged out, with the
        // login-expired text, and no request is made.
        if (TextUtils.isEmpty(echoHeaders)) {
            return new DataStructure.StInfo<ProviderInfoResponse>().fail(ServerApiCallback.ErrCode.ERR_LOGOUT,
                    new ApiError(activity.getString(R.string.netease_mpay_oversea__login_expired)));
        }
        // The gameId comes from the start data and the account name from the stored LoginRecord;
        // the outcome is only this return value.
        return new TwitterLoginTask(activity, loginData.gameId, echoHeaders, account.accountName, null, null,
                BaseRequest.Scene.REFRESH, null).executeWithoutThread();
    }

    /**
     * Left empty: the caller reads the outcome from login() instead.
     */
    @Override
    public void onFailed(ServerApiCallback.ErrCode errCode, ApiError apiError) {
    }

    @Override
    public void onSucceeded() {
    }
}
