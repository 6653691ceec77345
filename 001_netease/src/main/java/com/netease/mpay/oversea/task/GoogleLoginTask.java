/*
 * Logs in through Google with an auth code, optionally binding to an existing user. doFetch sends
 * the device's stored user id, the scene value, the code, the bind values and the origin user id.
 * It then saves a GOOGLE login record chained to the previous record and tagged with the scene,
 * and returns the response. AbstractLoginTask passes the response to the listener.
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
import com.netease.mpay.oversea.task.modules.request.GoogleLoginRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/** 封装了向游戏服务器进行谷歌模块登陆的请求，并保存登录记录。 */
public class GoogleLoginTask extends AbstractLoginTask {

    private BaseRequest.Scene scene;
    private String originUserId;
    private String bindUserId;
    private String bindUserToken;
    private String authCode;

    public GoogleLoginTask(Activity activity, String gameId, String authCode, String originUserId, String bindUserId, String bindUserToken, BaseRequest.Scene scene, AbstractLoginTask.ResultListener listener) {
        // The credentials flag needs both bind values to be non-empty. This task never asks
        // for a loading dialog.
        super(activity, gameId, !TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken), false, listener);
        this.authCode = authCode;
        this.listener = listener;
        this.originUserId = originUserId;
        this.bindUserId = bindUserId;
        this.bindUserToken = bindUserToken;
        this.scene = scene;

    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException {
        ServerApi<ProviderInfoResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        // scene.getValue() is dereferenced here, so a null scene throws NullPointerException
        // before any request is sent. Empty bind values are passed as given.
        ProviderInfoResponse response = serverApi.fetch(new GoogleLoginRequest(requestContext.accountInfo.userId, scene.getValue(), authCode, bindUserId, bindUserToken, originUserId));

        // Read before the save below, so withPrevious receives the record being replaced.
        LoginRecord preRecord = new Storage(mActivity, mGameId).loginRecordStore().getLoginRecord();
        LoginRecord newRecord = new LoginRecord.LoginRecordBuilder(response.userId, response.token, response.loginToken, response.account, LoginType.GOOGLE, response.loginTypes)
                .withPrevious(preRecord)
                .withScene(scene)
                .build();
        // Reached only when fetch returned. A failed request leaves the stored record as it was.
        requestContext.storage.loginRecordStore().saveLoginRecord(newRecord);
        return response;
    }
}
