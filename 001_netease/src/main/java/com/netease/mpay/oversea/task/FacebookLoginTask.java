package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.FacebookLoginRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/** Facebook模块登陆 */
public class FacebookLoginTask extends AbstractLoginTask {

    private String accessToken;
    private String email;
    private String userId;
    private String refreshToken;
    private BaseRequest.Scene scene;
    private String deviceId;

    public FacebookLoginTask(Activity activity, String gameId, String accessToken, String userId, String email, String refreshToken, BaseRequest.Scene scene, String deviceId, boolean wrapProgress, ResultListener listener) {
        // The credentials flag needs both email and refresh token to be non-empty. The access
        // token plays no part in it.
        super(activity, gameId, !TextUtils.isEmpty(email) && !TextUtils.isEmpty(refreshToken), wrapProgress, listener);
        this.accessToken = accessToken;
        this.userId = userId;
        this.email = email;
        this.refreshToken = refreshToken;
        this.scene = scene;
        this.deviceId = deviceId;
        this.listener = listener;
    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException {
        ServerApi<ProviderInfoResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        ProviderInfoResponse response = serverApi.fetch(new FacebookLoginRequest(requestContext.accountInfo.userId, accessToken, userId, email, refreshToken, scene, deviceId));

        // This is read only after the server call returns, so a failed login leaves the stored
        // records as they were.
        LoginRecord preRecord = new Storage(mActivity, mGameId).loginRecordStore().getLoginRecord();
        // Besides chaining the previous record and the scene, this record keeps the access token
        // and user id as Facebook credentials.
        LoginRecord record = new LoginRecord.LoginRecordBuilder(response.name, response.description, response.icon, response.url, LoginType.FACEBOOK, response.loginTypes)
                .withPrevious(preRecord)
                .withCredentials(new LoginRecord.FacebookCredentials(accessToken, userId))
                .withScene(scene)
                .build();
        requestContext.storage.loginRecordStore().saveLoginRecord(record);
        return response;
    }
}
