package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.FacebookLoginRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/**
 * Sends a Facebook login request for a given scene without saving any login record.
 */
public class ExtendedRequestTask extends AbstractLoginTask {
    private String userId;
    private String email;
    private BaseRequest.Scene scene;
    private String token;

    public ExtendedRequestTask(Activity activity, String gameId, String userId, String email, BaseRequest.Scene scene, String token, ResultListener listener) {
        // This task never carries credentials. A loading dialog is attached for every scene except
        // LOGIN.
        super(activity, gameId, false, scene != BaseRequest.Scene.LOGIN, listener);
        this.userId = userId;
        this.email = email;
        this.scene = scene;
        this.token = token;
        this.listener = listener;
    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException {
        ServerApi<ProviderInfoResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        // The two slots after the email are left null, and the token goes in the last slot. Only
        // the response is returned.
        return serverApi.fetch(new FacebookLoginRequest(requestContext.accountInfo.userId, userId, email, null, null, scene, token));
    }
}
