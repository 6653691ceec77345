/*
 * Logs in with a DMM token, optionally binding to an existing user, then stores a new login
 * record. doFetch sends the token, bind values, scene and origin user id along with the device's
 * current user id. It then builds a DMM record from the response, chains it to the previously
 * saved record, saves it and returns the response. AbstractLoginTask delivers the response to the
 * listener.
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
import com.netease.mpay.oversea.task.modules.request.DmmLoginRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/** DMM登录 task */
public class DmmLoginTask extends AbstractLoginTask {

    private String dmmToken;
    private String bindUserId;
    private String bindUserToken;
    private BaseRequest.Scene scene;
    private String originUserId;

    public DmmLoginTask(Activity activity, String gameId, String dmmToken, String bindUserId, String bindUserToken, BaseRequest.Scene scene, String originUserId, boolean wrapProgress, ResultListener listener) {
        // Credentials count as present only when both bind values are non-empty. For example,
        // a bind user id with an empty bind token gives false.
        super(activity, gameId, !TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken), wrapProgress, listener);
        this.dmmToken = dmmToken;
        this.bindUserId = bindUserId;
        this.bindUserToken = bindUserToken;
        this.scene = scene;
        this.originUserId = originUserId;
        this.listener = listener;
    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException {
        ServerApi<ProviderInfoResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        // requestContext.accountInfo.userId is the locally stored account, not bindUserId. The
        // request carries the two as separate fields.
        ProviderInfoResponse response = serverApi.fetch(new DmmLoginRequest(requestContext.accountInfo.userId, dmmToken, bindUserId, bindUserToken, scene, originUserId));

        // The previous record must be read before the new one is saved. Otherwise the chain would
        // point at the new record instead of the one it replaces.
        LoginRecord preRecord = new Storage(mActivity, mGameId).loginRecordStore().getLoginRecord();
        LoginRecord newRecord = new LoginRecord.LoginRecordBuilder(response.userId, response.token, response.loginToken, response.account, LoginType.DMM, response.loginTypes)
                .withPrevious(preRecord)
                .withScene(scene)
                .build();
        // Saved only after a successful fetch. An ApiCallException from fetch leaves the stored
        // record unchanged.
        requestContext.storage.loginRecordStore().saveLoginRecord(newRecord);
        return response;
    }
}
