/*
 * Fetches the bound accounts for a given user id and token, always behind a loading dialog. The
 * response returns through GenericCallbackTask's callback path.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.UserInfoRequest;
import com.netease.mpay.oversea.task.modules.response.BoundAccountsResponse;
import com.netease.mpay.oversea.widget.LoadingDialog;

public class ResponseFetchTask extends GenericCallbackTask<BoundAccountsResponse> {
    private String userId;
    private String token;

    public ResponseFetchTask(Activity activity, String gameId, String userId, String token, GenericCallbackTask.TaskCallback<BoundAccountsResponse> callback) {
        super(activity, gameId, callback);
        // Attached unconditionally, unlike the login tasks, where a constructor flag or the scene
        // decides.
        super.setProgress(LoadingDialog.create(activity, false));
        this.userId = userId;
        this.token = token;
    }

    protected BoundAccountsResponse fetchResponse(ServerApiTask.TaskContext taskContext) throws ApiCallException {
        ServerApi<BoundAccountsResponse> serverApi = new ServerApi<BoundAccountsResponse>(mActivity, mGameId);
        // The device's stored user id goes first, then the user id and token given to the
        // constructor.
        return serverApi.fetch(new UserInfoRequest(taskContext.loadTokenInfo().userId, userId, token));
    }

    @Override
    protected Object perform(ServerApiTask.TaskContext taskContext) throws ApiCallException {
        return fetchResponse(taskContext);
    }
}
