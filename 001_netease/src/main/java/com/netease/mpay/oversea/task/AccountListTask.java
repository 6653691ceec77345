/*
 * Fetches the user center entries for a given user id and token, naming the device's current
 * account from its stored token info. It then starts an icon load for each entry's URL and returns
 * the response through GenericCallbackTask's callback path.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.cache.icon.IconLoader;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.UserCenterConfigRequest;
import com.netease.mpay.oversea.task.modules.response.UserCenterResponse;

/** 获取用户中心的列表，并为每一项加载图标。 */
public class AccountListTask extends GenericCallbackTask<UserCenterResponse> {
    private String token;
    private String userId;
    /**
     * Holds the last fetched response and is overwritten on each fetch.
     */
    private UserCenterResponse response;

    public AccountListTask(Activity activity, String gameId, String userId, String token, GenericCallbackTask.TaskCallback<UserCenterResponse> callback) {
        super(activity, gameId, callback);
        this.userId = userId;
        this.token = token;
    }

    protected UserCenterResponse fetchAccounts(ServerApiTask.TaskContext taskContext) throws ApiCallException {
        ServerApi<UserCenterResponse> serverApi = new ServerApi<>(mActivity, mGameId);
        // The first argument is the locally stored account's user id. userId and token are the
        // values given to the constructor.
        response = serverApi.fetch(new UserCenterConfigRequest(taskContext.loadTokenInfo().userId, userId, token));
        // An empty entry list loads nothing. A null list would throw NullPointerException here.
        for (UserCenterResponse.UserCenterEntry entry : response.entries) {
            IconLoader.load(mActivity, mGameId, entry.iconUrl);
        }
        return response;
    }

    @Override
    protected Object perform(ServerApiTask.TaskContext taskContext) throws ApiCallException {
        return fetchAccounts(taskContext);
    }
}
