/*
 * Logs in as a guest by sending the device's stored user id, the scene value and an optional guest
 * id. It then saves a guest login record built only from the response. Unlike the DMM, Facebook
 * and Google tasks, it passes no previous record or scene to the builder. SwitchCallback runs it
 * with a null id and SWITCH_ACCOUNT to resolve login conflicts.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.GuestLoginRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/** 游客模式登陆 */
public class GuestLoginTask extends AbstractLoginTask {
    /**
     * Guest id sent in the request. It may be null, as on the account switch path.
     */
    private String userId;
    private BaseRequest.Scene scene;

    /**
     * showProgress only decides whether a loading dialog is attached. Guest login never carries
     * credentials.
     */
    public GuestLoginTask(Activity activity, String gameId, String id, BaseRequest.Scene scene, boolean showProgress, ResultListener listener) {
        super(activity, gameId, false, showProgress, listener);
        this.userId = id;
        this.scene = scene;
    }

    public GuestLoginTask(Activity activity, String gameId, String id, boolean showProgress, ResultListener listener) {
        // Defaults the scene to LOGIN.
        this(activity, gameId, id, BaseRequest.Scene.LOGIN, showProgress, listener);
    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException {
        ServerApi<ProviderInfoResponse> serverApi = new ServerApi<ProviderInfoResponse>(mActivity, mGameId);
        ProviderInfoResponse response = serverApi.fetch(new GuestLoginRequest(requestContext.accountInfo.userId, scene.getValue(), userId));

        // The builder gets no withPrevious or withScene call, so only the response fields and the
        // GUEST type shape the saved record.
        LoginRecord record = new LoginRecord.LoginRecordBuilder(response.userId, response.token, response.loginToken, response.account, LoginType.GUEST, response.loginTypes)
                .build();
        requestContext.storage.loginRecordStore().saveLoginRecord(record);
        return response;
    }
}
