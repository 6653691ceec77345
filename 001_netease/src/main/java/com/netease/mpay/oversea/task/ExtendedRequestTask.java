/*
 * Sends a Facebook-style login request for a uid and access token, together with a scene and an
 * origin user id. It returns the server response without saving a login record. A loading dialog
 * is attached for any scene other than LOGIN, and the bind slots are always null.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.FacebookLoginRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

public class ExtendedRequestTask extends AbstractLoginTask {
    private String uid;
    private String accessToken;
    private BaseRequest.Scene scene;
    private String originUserId;

    public ExtendedRequestTask(Activity activity, String gameId, String uid, String accessToken, BaseRequest.Scene scene, String originUserId, ResultListener listener) {
        // Example: Scene.LOGIN gives no loading dialog, while any other scene, or a null scene,
        // gives one. hasCredentials is false because no bind values are taken.
        super(activity, gameId, false, scene != BaseRequest.Scene.LOGIN, listener);
        this.uid = uid;
        this.accessToken = accessToken;
        this.scene = scene;
        this.originUserId = originUserId;
        this.listener = listener;
    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException {
        ServerApi<ProviderInfoResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        // The two bind slots are left null, and the origin user id goes in the last slot. Only
        // the response is returned.
        return serverApi.fetch(new FacebookLoginRequest(requestContext.accountInfo.userId, uid, accessToken, null, null, scene, originUserId));
    }
}
