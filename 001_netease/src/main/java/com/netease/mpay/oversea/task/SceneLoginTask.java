package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.DmmLoginRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/** 带场景标记的登录 task */
public class SceneLoginTask extends AbstractLoginTask {

    private String dmmToken;
    private BaseRequest.Scene scene;
    private String originUserId;

    public SceneLoginTask(Activity activity, String gameId, String dmmToken, BaseRequest.Scene scene, String originUserId, ResultListener listener) {
        // This task never carries credentials. A loading dialog is shown for every scene except
        // LOGIN.
        super(activity, gameId, false, scene != BaseRequest.Scene.LOGIN, listener);
        this.dmmToken = dmmToken;
        this.scene = scene;
        this.originUserId = originUserId;
        this.listener = listener;

    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException {
        ServerApi<ProviderInfoResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        // This reuses the DMM request with the bind slots null. The DMM token fills the
        // first caller slot and the origin user id the last. No login record is saved.
        return serverApi.fetch(new DmmLoginRequest(requestContext.accountInfo.userId, dmmToken, null, null, scene, originUserId));
    }
}
