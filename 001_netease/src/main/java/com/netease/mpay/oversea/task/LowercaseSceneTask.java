/*
 * Sends a Twitter login request with an auth credential, the scene value and an origin user id. It
 * returns the response without saving a login record. A loading dialog is attached for any scene
 * except LOGIN, and the bind slots are always null.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.TwitterLoginRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

public class LowercaseSceneTask extends AbstractLoginTask {

    private BaseRequest.Scene scene;
    private String originUserId;
    private String authCredential;

    public LowercaseSceneTask(Activity activity, String gameId, String authCredential, String originUserId, BaseRequest.Scene scene, ResultListener listener) {
        super(activity, gameId, false, scene != BaseRequest.Scene.LOGIN, listener);
        this.authCredential = authCredential;
        this.scene = scene;
        this.originUserId = originUserId;
        this.listener = listener;

    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException {
        ServerApi<ProviderInfoResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        // A null scene passes the constructor, where it counts as not LOGIN. It then throws
        // NullPointerException here at scene.getValue().
        return serverApi.fetch(new TwitterLoginRequest(requestContext.accountInfo.userId, scene.getValue(), authCredential, null, null, originUserId));
    }
}
