/*
 * Sends a Google login request built from an auth code, the scene value and an origin user id,
 * with the device's stored user id and null bind values. It returns the response as is. No loading
 * dialog is attached, no credentials are reported and no login record is saved.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.GoogleLoginRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

public class NamedSceneTask extends AbstractLoginTask {
    private String authCode;
    private BaseRequest.Scene scene;
    private String originUserId;

    public NamedSceneTask(Activity activity, String gameId, String authCode, BaseRequest.Scene scene, String originUserId, ResultListener listener) {
        // Both flags are false whatever the scene, so there are no credentials and no loading
        // dialog.
        super(activity, gameId, false, false, listener);
        this.authCode = authCode;
        this.scene = scene;
        this.originUserId = originUserId;
        this.listener = listener;

    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException {
        // A null scene throws NullPointerException at getValue before the request is sent.
        ServerApi<ProviderInfoResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        // scene must be non-null. Its name is lowercased, so SWITCH_ACCOUNT is sent as
        // "switch_account". The bind slots stay null.
        return serverApi.fetch(new GoogleLoginRequest(requestContext.accountInfo.userId, scene.getValue(), authCode, null, null, originUserId));
    }
}
