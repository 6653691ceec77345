/*
 * Re-logs an account in the background using the access token the Facebook SDK already holds, with
 * no user interaction. login runs synchronously, called from LoginHandler.LoginAsyncTask on its
 * background thread. It either runs a FacebookLoginTask in the calling thread or returns a
 * failure. The result callbacks do nothing.
 */
package com.netease.mpay.oversea.task.login;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.task.DataStructure;
import com.netease.mpay.oversea.task.FacebookLoginTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.handlers.TransmissionData;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.tools.Logging;

public class FacebookLogin extends LoginHandler{
    public FacebookLogin(Activity activity, TransmissionData.LoginData loginData, LoginRecord account){
        super(activity, loginData, account);
    }

    @Override
    public DataStructure.StInfo<ProviderInfoResponse> login(){
        DataStructure.StInfo<ProviderInfoResponse> stInfo;
        // The SDK is initialised before the cached token is read.
        FacebookSdk.sdkInitialize(activity);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Both the user id and the token must be non-empty. Otherwise, just as with no token at
        // all, the result is an ERR_LOGOUT failure with the connect-error text. The task uses the
        // REFRESH scene and needs a non-null account for its name.
        if(accessToken != null
                && !TextUtils.isEmpty(accessToken.getUserId())
                && !TextUtils.isEmpty(accessToken.getToken())){
            FacebookLoginTask task = new FacebookLoginTask(activity, loginData.gameId,
                    accessToken.getUserId(), accessToken.getToken(), null,
                    null, BaseRequest.Scene.REFRESH, account.accountName, false, null);
            stInfo = task.executeWithoutThread();
        }else{
            String tip = activity.getString(R.string.netease_mpay_oversea__login_facebook_connect_err);
            Logging.log("QA", tip);
            stInfo = new DataStructure.StInfo<ProviderInfoResponse>()
                    .fail(ServerApiCallback.ErrCode.ERR_LOGOUT, new ApiError(tip));
        }
        return stInfo;
    }
    @Override
    public void onFailed(ServerApiCallback.ErrCode errCode, ApiError apiError) {
    }

    @Override
    public void onSucceeded() {
    }
}
