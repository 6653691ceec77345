/*
 * Base for tasks that report through a TaskCallback instead of a ServerApiCallback. It gives
 * ServerApiTask a null callback and keeps its own. When ServerApiTask reaches onPostPerform, the
 * result is rerouted through dispatchResult. dispatchResult wraps the chosen callback in a
 * SwitchCallback, so a login conflict can lead to an account switch before the result is reported.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

/** 任务类的公有父类 */
public abstract class GenericCallbackTask<Data> extends ServerApiTask {
    protected GenericCallbackTask.TaskCallback<Data> callback;

    protected GenericCallbackTask(Activity activity, String gameId, GenericCallbackTask.TaskCallback<Data> callback) {
        super(activity, gameId, null);
        this.callback = callback;
    }

    protected void dispatchResult(DataStructure.StInfo<Data> info, GenericCallbackTask.TaskCallback<Data> dataTaskCallback) {
        // Calls ServerApiTask's onPostPerform, not the override in this class, so control does not
        // loop back into dispatchResult.
        super.onPostPerform(info, new SwitchCallback(this, dataTaskCallback));
    }

    @Override
    protected final void onPostPerform(DataStructure.StInfo info, ServerApiCallback serverApiCallback) {
        dispatchResult(info, callback);
    }

    public interface TaskCallback<Data>{
        /**
         *
         * @param errCode 错误码
         * @param error 错误信息
         */
        void onError(ServerApiCallback.ErrCode errCode, ApiError error);

        void onSuccess(Data data);

        /**
         * 成功返回了结果。
         *
         * @param id 用户的id
         * @param response 服务器的返回值
         */
        void onSuccessWithId(String id, ProviderInfoResponse response);
    }
}
