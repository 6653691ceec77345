package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.DmmLoginRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/** DMM登录 task */
public class DmmLoginTask extends AbstractLoginTask {

    private String clientId;
    private String email;
    private String token;
    private BaseRequest.Scene scene;
    private String deviceId;

    public DmmLoginTask(Activity activity, String gameId, String clientId, String email, String token, BaseRequest.Scene scene, String deviceId, boolean wrapProgress, ResultListener listener) {
        // Credentials count as present only when both email and token are non-empty. For example,
        // an email with an empty token gives false.
        super(activity, gameId, !TextUtils.isEmpty(email) && !TextUtils.isEmpty(token), wrapProgress, listener);
        this.clientId = clientId;
        this.email = email;
        this.token = token;
        this.scene = scene;
        this.deviceId = deviceId;
        this.listener = listener;
    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException {
        ServerApi<ProviderInfoResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        ProviderInfoResponse response = serverApi.fetch(new DmmLoginRequest(requestContext.accountInfo.userId, clientId, email, token, scene, deviceId));

        // The previous record is read only after the server call returns, so a thrown
        // ApiCallException leaves the stored login records untouched.
        LoginRecord preRecord = new Storage(mActivity, mGameId).loginRecordStore().getLoginRecord();
        LoginRecord newRecord = new LoginRecord.LoginRecordBuilder(response.name, response.description, response.icon, response.url, LoginType.DMM, response.loginTypes)
                .withPrevious(preRecord)
                .withScene(scene)
                .build();
        // The new DMM record chains the previous record through withPrevious and is saved before
        // the response is returned.
        requestContext.storage.loginRecordStore().saveLoginRecord(newRecord);
        return response;
    }
}
