package com.netease.mpay.oversea.task.handlers;

import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/**
 * Callbacks that a login flow reports its result to. getScene names the scene those results belong
 * to.
 */
public interface LoginCallbackHandler {
    public BaseRequest.Scene getScene();

    public void onSuccess2(String mpayId, ProviderInfoResponse response, boolean callback);

    public void onCancel2();

    public void onError2(ServerApiCallback.ErrCode errCode, ApiError error);
}
