package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.request.TwitterLoginRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/**
 * Logs in with Twitter credentials and saves the server's account info as the current account.
 */
public class TwitterLoginTask extends AbstractLoginTask {
    private String userId;
    private String accessToken;
    private String openId;
    private String extraInfo;
    private BaseRequest.Scene scene;

    public TwitterLoginTask(Activity context, String gameId, String userId, String extraInfo, String accessToken, String openId, BaseRequest.Scene scene, AbstractLoginTask.ResultListener callback) {
        // The first flag is true only when both accessToken and openId are non-empty. The second
        // is true for every scene except LOGIN and REFRESH.
        super(context, gameId, !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId),
                scene != BaseRequest.Scene.LOGIN && scene != BaseRequest.Scene.REFRESH,
                callback);

        this.userId = userId;
        this.accessToken = accessToken;
        this.openId = openId;
        this.listener = callback;
        this.extraInfo = extraInfo;
        this.scene = scene;
    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext context) throws ApiCallException {
        ServerApi<ProviderInfoResponse> api = new ServerApi<ProviderInfoResponse>(mActivity, mGameId);
        // The scene is sent as its lowercased enum name, so REFRESH becomes "refresh".
        TwitterLoginRequest request = new TwitterLoginRequest(context.accountInfo.userId, scene.getValue(), userId, accessToken, openId, extraInfo);

        ProviderInfoResponse accountInfo = api.fetch(request);

        // update storage (save account info)
        Storage newStorage = new Storage(mActivity, mGameId);
        // Read before saveLoginRecord below, so the builder gets the account that was current before
        // this login.
        LoginRecord previous = newStorage.loginRecordStore().getLoginRecord();
        LoginRecord account = new LoginRecord
                .LoginRecordBuilder(accountInfo.name,
                accountInfo.description,
                accountInfo.icon,
                accountInfo.url,
                LoginType.TWITTER,
                accountInfo.loginTypes)
                .withPrevious(previous)
                .withScene(scene)
                .build();
        context.storage.loginRecordStore().saveLoginRecord(account);
        return accountInfo;
    }
}
