package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.DmmLoginRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/** 带场景标记的登录 task */
public class SceneLoginTask extends AbstractLoginTask {

    private String userId;
    private BaseRequest.Scene scene;
    private String token;

    public SceneLoginTask(Activity activity, String gameId, String id, BaseRequest.Scene scene, String token, ResultListener listener) {
        // This task never carries credentials. A loading dialog is shown for every scene except
        // LOGIN.
        super(activity, gameId, false, scene != BaseRequest.Scene.LOGIN, listener);
        this.userId = id;
        this.scene = scene;
        this.token = token;
        this.listener = listener;

    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException {
        ServerApi<ProviderInfoResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        // This reuses the DMM request with the email and token slots null. The given id fills the
        // first caller slot and the token fills the last. No login record is saved.
        return serverApi.fetch(new DmmLoginRequest(requestContext.accountInfo.userId, userId, null, null, scene, token));
    }
}
