/*
 * Runs one provider login request and routes its outcome to a ResultListener. perform calls
 * performRequest, which builds a RequestContext from the task context, remembers the current
 * account's user id and hands the context to the subclass's doFetch. When the result comes back,
 * GenericCallbackTask's onPostPerform calls dispatchResult, which replaces the callback with a
 * wrapper that forwards to listener. A result that arrives with an id after an account switch is
 * reported with switched true. Subclasses supply only doFetch and their constructor arguments.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.Storage;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.widget.LoadingDialog;

/**
 * 对各种登陆模式的抽象
 */
public abstract class AbstractLoginTask extends GenericCallbackTask<ProviderInfoResponse> {
    /**
     * True only when the subclass constructor got a non-empty bind user id and bind token. The
     * guest and scene tasks pass false.
     */
    protected boolean hasCredentials;
    protected AbstractLoginTask.ResultListener listener;
    /**
     * User id of the locally stored account when the request started. performRequest sets it and
     * the plain onSuccess path reports it, so it must be set before results are dispatched.
     */
    private String accountId;

    /**
     * showProgress only decides whether a loading dialog is attached. The
     * parent gets a null callback because results go to listener instead.
     */
    protected AbstractLoginTask(Activity activity, String gameId, boolean hasCredentials, boolean showProgress, AbstractLoginTask.ResultListener defaultListener) {
        super(activity, gameId, null);
        this.hasCredentials = hasCredentials;
        this.listener = defaultListener;
        if (showProgress) {
            super.setProgress(LoadingDialog.create(activity, false));
        }
    }

    /**
     * 记录当前账号的id，再交给doFetch发送请求。
     */
    protected final ProviderInfoResponse performRequest(TaskContext taskContext) throws ApiCallException {
        RequestContext context = new RequestContext(taskContext);
        // Captured before the fetch so that a normal success can report which account was active
        // when the login began, even though the response carries its own user id.
        accountId = context.accountInfo.userId;
        return doFetch(context);
    }

    /**
     * 不同的doFetch实现的不同点在于，不同的登陆模块，使用对应的参数
     *
     * @param requestContext 上下文
     * @return 服务器的返回值
     * @throws ApiCallException 请求失败时抛出
     */
    protected abstract ProviderInfoResponse doFetch(RequestContext requestContext) throws ApiCallException;

    /**
     * 调用listener的onError和onSuccess两种方法，而listener则在子类的构造函数中给出。例如 <br>
     * {@link com.netease.mpay.oversea.task.FacebookLoginTask#FacebookLoginTask}
     *
     */
    @Override
    protected final void dispatchResult(DataStructure.StInfo<ProviderInfoResponse> response, final TaskCallback<ProviderInfoResponse> resultCallback) {
        // The resultCallback argument is replaced by this wrapper, so results reach listener
        // rather than the task's callback. GenericCallbackTask.dispatchResult then wraps it in a
        // SwitchCallback.
        super.dispatchResult(response, new TaskCallback<ProviderInfoResponse>() {
            @Override
            public void onError(ServerApiCallback.ErrCode errCode, ApiError error) {
                if (listener != null) {
                    listener.onError(errCode, error);
                }
            }

            @Override
            public void onSuccess(ProviderInfoResponse result) {
                // A plain success reports the account id captured in performRequest, with switched
                // false.
                if(listener != null) {
                    listener.onSuccess(accountId, result, false);
                }
            }

            @Override
            public void onSuccessWithId(String id, ProviderInfoResponse result) {
                // Reached after a login conflict was resolved by switching account. The id from
                // the switch is passed on with switched true.
                if(listener != null) {
                    listener.onSuccess(id, result, true);
                }
            }
        });
    }

    @Override
    protected Object perform(TaskContext taskContext) throws ApiCallException {
        return performRequest(taskContext);
    }

    /**
     * 供doFetch内部使用的请求上下文。
     */
    public class RequestContext {
        protected ServerApi<ProviderInfoResponse> serverApi;
        protected TokenInfo accountInfo;
        protected Storage storage;

        /**
         * The constructor can throw ApiCallException, and in that case doFetch is never reached.
         */
        RequestContext(TaskContext taskContext) throws ApiCallException {
            this.storage = taskContext.storage;
            this.serverApi = new ServerApi<ProviderInfoResponse>(mActivity, mGameId);
            this.accountInfo = taskContext.loadTokenInfo();
        }
    }

    public interface ResultListener {
        void onError(ServerApiCallback.ErrCode errCode, ApiError error);

        /**
         * switched is false for a direct login and true when the result came from the account
         * switch started after a conflict.
         */
        void onSuccess(String accountId, ProviderInfoResponse response, boolean switched);
    }
}
