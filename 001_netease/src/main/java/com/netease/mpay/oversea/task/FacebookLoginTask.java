/*
 * Logs in through Facebook with a uid and access token, optionally binding to an existing user.
 * doFetch sends these with the device's stored user id, scene and origin user id. It then saves a
 * FACEBOOK login record built from the response, chained to the previous record and carrying the
 * Facebook credentials, and returns the response for AbstractLoginTask to hand to the listener.
 */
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

    private String uid;
    private String bindUserId;
    private String accessToken;
    private String bindUserToken;
    private BaseRequest.Scene scene;
    private String originUserId;

    public FacebookLoginTask(Activity activity, String gameId, String uid, String accessToken, String bindUserId, String bindUserToken, BaseRequest.Scene scene, String originUserId, boolean wrapProgress, ResultListener listener) {
        // The credentials flag needs both bind values to be non-empty. The access
        // token plays no part in it.
        super(activity, gameId, !TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken), wrapProgress, listener);
        this.uid = uid;
        this.accessToken = accessToken;
        this.bindUserId = bindUserId;
        this.bindUserToken = bindUserToken;
        this.scene = scene;
        this.originUserId = originUserId;
        this.listener = listener;
    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException {
        ServerApi<ProviderInfoResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        // If the request fails, an ApiCallException propagates from here and no record is read or
        // saved.
        ProviderInfoResponse response = serverApi.fetch(new FacebookLoginRequest(requestContext.accountInfo.userId, uid, accessToken, bindUserId, bindUserToken, scene, originUserId));

        // Read from a fresh Storage before saving, so the new record links to the one it replaces
        // rather than to itself.
        LoginRecord preRecord = new Storage(mActivity, mGameId).loginRecordStore().getLoginRecord();
        // Besides chaining the previous record and the scene, this record keeps the user id and
        // access token as Facebook credentials.
        LoginRecord record = new LoginRecord.LoginRecordBuilder(response.userId, response.token, response.loginToken, response.account, LoginType.FACEBOOK, response.loginTypes)
                .withPrevious(preRecord)
                .withCredentials(new LoginRecord.FacebookCredentials(uid, accessToken))
                .withScene(scene)
                .build();
        // Written through the request context's storage. The response is returned unchanged, and
        // AbstractLoginTask reports it with the account id captured earlier.
        requestContext.storage.loginRecordStore().saveLoginRecord(record);
        return response;
    }
}
