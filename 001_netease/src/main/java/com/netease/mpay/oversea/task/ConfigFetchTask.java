/*
 * Supplies the login configuration. It reuses a response passed in by the caller, or fetches one
 * from the server when none was given, and caches its icons either way. The constructor decides
 * the UI: a quiet task shows nothing, and any other task shows a loading dialog only when a
 * refresh looks needed.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.GameConfigRequest;
import com.netease.mpay.oversea.task.modules.response.LoginConfigResponse;
import com.netease.mpay.oversea.widget.LoadingDialog;

/** 获取登录配置信息的任务 */
public class ConfigFetchTask extends ServerApiTask {

    private LoginConfigResponse cachedInfo;

    public ConfigFetchTask(Activity activity, String gameId, boolean quiet, LoginConfigResponse preInfo, ServerApiCallback<LoginConfigResponse> callback) {
        super(activity, gameId, callback);
        // Must be assigned before needsRefresh runs, because that check reads it.
        cachedInfo = preInfo;

        if(quiet){
            setQuiet();
        } else if(needsRefresh()) {
            setProgress(LoadingDialog.create(activity, false));
        }
    }

    private boolean needsRefresh() {
        Storage storage = new Storage(mActivity, mGameId);
        TokenInfo localUserInfo = storage.deviceInfoStore().getDeviceInfo();
        // A missing device record and an empty user id both count as having no info.
        boolean hasInfo = localUserInfo != null && !TextUtils.isEmpty(localUserInfo.userId);
        boolean isCached = cachedInfo != null;
        return !hasInfo || !isCached;
    }

    protected LoginConfigResponse fetchConfig(ServerApiTask.TaskContext taskContext) throws ApiCallException {
        // Once fetched, the response is kept in cachedInfo, so a repeated perform on the same task
        // skips the request.
        if (cachedInfo == null) {
            ServerApi<LoginConfigResponse> serverApi = new ServerApi(mActivity, mGameId);
            cachedInfo = serverApi.fetch(new GameConfigRequest());
        }
        // Runs on both the cached path and the fetched path.
        cachedInfo.cacheIcons(mActivity, mGameId);
        return cachedInfo;
    }

    @Override
    protected Object perform(ServerApiTask.TaskContext taskContext) throws ApiCallException {
        return fetchConfig(taskContext);
    }
}
