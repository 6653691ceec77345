/*
 * Uploads a game role's details for the current account, skipping the network when local role
 * storage reports the role as already sent for that account name. Callers supply a
 * RoleUploadCallback. perform runs uploadRole, and onPostPerform routes the outcome to onUploaded
 * or onError together with a status message. uploadRole replaces that message only on the cached
 * or successful path. A failed upload therefore reports the initial warning text.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.RoleInfoRequest;
import com.netease.mpay.oversea.task.modules.response.RoleInfoResponse;

import java.util.HashMap;
import java.util.Map;

public class RoleUploadTask extends ServerApiTask {

    public interface RoleUploadCallback {

        /**
         * on role info uploaded
         * @param response  response returned by server
         * @param message   describes the status of role submission
         */
        void onUploaded(RoleInfoResponse response, String message);

        /**
         * reason comes from the failure's ApiError. message is the same status text that
         * onUploaded would receive.
         */
        void onError(ServerApiCallback.ErrCode code, String reason, String message);
    }

    /**
     * A private copy of the caller's map, so the caller's later changes do not reach the upload.
     * It is null when none was given, which uploadRole reports as an error.
     */
    private HashMap<String, String> roleInfo;
    private RoleUploadCallback callback;
    private LoginRecord account;
    /**
     * Starts as the warning text. uploadRole replaces it with the already-uploaded or uploaded
     * text once it knows which path was taken.
     */
    private String message;

    /**
     * @param currentAccount the current active account.
     * @param roleInfo   should not be null, key with 'role_id' must have a non-empty value.
     */
    public RoleUploadTask(Activity context,
                          String gameId, LoginRecord currentAccount,
                          Map<String, String> roleInfo, RoleUploadCallback callback) {
        super(context, gameId, null);

        if (roleInfo != null) {
            this.roleInfo = new HashMap<String, String>(roleInfo);
        }

        this.callback = callback;
        this.account = currentAccount;
        this.message = mActivity.getString(R.string.netease_mpay_oversea__warnning);

        super.setQuiet();
        super.setKeepToken();
        super.setKeepDevice();
    }

    /**
     * Both validation failures throw before any storage or network access, so neither one marks
     * anything as uploaded.
     */
    protected RoleInfoResponse uploadRole(TaskContext context) throws ApiCallException {

        if (roleInfo == null) {
            throw new ApiCallException(new ApiError(mActivity.getString(R.string.netease_mpay_oversea__role_info_empty)));
        }

        String roleId = roleInfo.get("role_id");
        if(TextUtils.isEmpty(roleId)){
            throw new ApiCallException(new ApiError(mActivity.getString(R.string.netease_mpay_oversea__role_id_empty)));
        }

        RoleInfoResponse response;
        // check it's not upload several times
        if (context.storage.getRoleStorage().isUploaded(account.accountName, roleInfo)) {
            message = mActivity.getString(R.string.netease_mpay_oversea__role_upload);
            response = new RoleInfoResponse(roleInfo);
        } else {

            try {
                ServerApi<RoleInfoResponse> api = new ServerApi<RoleInfoResponse>(mActivity, mGameId);
                RoleInfoRequest request = new RoleInfoRequest(context.loadTokenInfo().userId,
                        account.accountName, account.accessToken, roleId, roleInfo);
                response = api.fetch(request);

                // Marked only after fetch returns, so a failed request leaves the role unmarked
                // and a later call tries it again.
                context.storage.getRoleStorage().markUploaded(account.accountName, roleInfo);
                message = mActivity.getString(R.string.netease_mpay_oversea__role_uploaded);

            } catch (ApiCallException e) {
                // Rethrown as a new ApiCallException carrying the same ApiError, so the caller
                // sees the server error unchanged.
                throw new ApiCallException(e.getError());
            }

        }
        return response;
    }

    @Override
    protected Object perform(TaskContext context) throws ApiCallException {
        return uploadRole(context);
    }

    @Override
    protected void onPostPerform(DataStructure.StInfo stInfo, final ServerApiCallback callback) {
        super.onPostPerform(stInfo, new ServerApiCallback() {
            public void onResponse(RoleInfoResponse response) {
                if (RoleUploadTask.this.callback != null) {
                    RoleUploadTask.this.callback.onUploaded(response, message);
                }
            }

            @Override
            public void onFailure(ErrCode code, ApiError errData) {
                if (RoleUploadTask.this.callback != null) {
                    // errData must be non-null here, since its reason is read directly.
                    RoleUploadTask.this.callback.onError(code, errData.reason, message);
                }
            }

            @Override
            public void onSuccess(Object result) {
                // perform returns the RoleInfoResponse from uploadRole, which is what makes this
                // cast hold.
                onResponse((RoleInfoResponse) result);
            }
        });
    }
}
