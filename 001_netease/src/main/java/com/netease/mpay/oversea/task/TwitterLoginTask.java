/*
 * Exchanges a Twitter credential for a server account under a given request scene, optionally with
 * a user id and token to bind, and stores the resulting login record with type TWITTER. The
 * constructor derives two superclass flags from the bind values and the scene. doFetch sends one
 * request and saves the reply, linking the record that was current before this login as its
 * previous one.
 */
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

public class TwitterLoginTask extends AbstractLoginTask {
    private String authCredential;
    private String bindUserId;
    private String bindUserToken;
    private String originUserId;
    /**
     * Sent to the server through getValue, stored on the new record, and used for the
     * constructor's second flag. It must be non-null, because doFetch calls getValue on it.
     */
    private BaseRequest.Scene scene;

    public TwitterLoginTask(Activity context, String gameId, String authCredential, String originUserId, String bindUserId, String bindUserToken, BaseRequest.Scene scene, AbstractLoginTask.ResultListener callback) {
        // The first flag is true only when both bind values are non-empty. The second
        // is true for every scene except LOGIN and REFRESH.
        super(context, gameId, !TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken),
                scene != BaseRequest.Scene.LOGIN && scene != BaseRequest.Scene.REFRESH,
                callback);

        this.authCredential = authCredential;
        this.bindUserId = bindUserId;
        this.bindUserToken = bindUserToken;
        // listener is a superclass field; it receives the same callback that was also passed to
        // super.
        this.listener = callback;
        this.originUserId = originUserId;
        this.scene = scene;
    }

    @Override
    protected ProviderInfoResponse doFetch(RequestContext context) throws ApiCallException {
        ServerApi<ProviderInfoResponse> api = new ServerApi<ProviderInfoResponse>(mActivity, mGameId);
        // The bind values may be null or empty and are passed through unchanged, along with
        // originUserId.
        TwitterLoginRequest request = new TwitterLoginRequest(context.accountInfo.userId, scene.getValue(), authCredential, bindUserId, bindUserToken, originUserId);

        ProviderInfoResponse accountInfo = api.fetch(request);

        // update storage (save account info)
        Storage newStorage = new Storage(mActivity, mGameId);
        // Read before saveLoginRecord below, so the builder gets the account that was current before
        // this login.
        LoginRecord previous = newStorage.loginRecordStore().getLoginRecord();
        LoginRecord account = new LoginRecord
                .LoginRecordBuilder(accountInfo.userId,
                accountInfo.token,
                accountInfo.loginToken,
                accountInfo.account,
                LoginType.TWITTER,
                accountInfo.loginTypes)
                .withPrevious(previous)
                .withScene(scene)
                .build();
        // Saved through the context's storage, while the previous record was read through a
        // separate Storage built for the same activity and game id.
        context.storage.loginRecordStore().saveLoginRecord(account);
        return accountInfo;
    }
}
