package com.netease.mpay.oversea.task.handlers;

import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/**
 * Callbacks that a login flow reports its result to. getScene names the scene those results belong
 * to. beginLogin starts the flow, and starts it again on a retry.
 */
public interface LoginCallbackHandler {
    public BaseRequest.Scene getScene();

    public void onLoginSuccess(String mpayId, ProviderInfoResponse response, boolean withId);

    public void beginLogin();

    public void onLoginError(ServerApiCallback.ErrCode errCode, ApiError error);
}
