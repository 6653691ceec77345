/*
 * Re-logs a guest account in the background from the value kept in the stored record's extra
 * field. login runs a GuestLoginTask in the calling thread with the REFRESH scene. When there is
 * no record or its extra is empty, it returns an ERR_LOGOUT failure with the login-expired text
 * instead. The result callbacks do nothing.
 */
package com.netease.mpay.oversea.task.login;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.task.DataStructure;
import com.netease.mpay.oversea.task.GuestLoginTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.handlers.TransmissionData;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;

public class GuestLogin extends LoginHandler{
    public GuestLogin(Activity activity, TransmissionData.LoginData loginData, LoginRecord account){
        super(activity, loginData, account);
    }
    @Override
    public DataStructure.StInfo<ProviderInfoResponse> login(){
        DataStructure.StInfo<ProviderInfoResponse> stInfo;
        // A null account is checked here and gives the expired failure rather than an exception.
        if(account!=null && !TextUtils.isEmpty(account.extra)){
            GuestLoginTask task = new GuestLoginTask(activity, loginData.gameId,
                    account.extra, BaseRequest.Scene.REFRESH, false, null);
            stInfo = task.executeWithoutThread();
        }else{
            String tip = activity.getString(R.string.netease_mpay_oversea__login_expired);
            stInfo = new DataStructure.StInfo<ProviderInfoResponse>()
                    .fail(ServerApiCallback.ErrCode.ERR_LOGOUT, new ApiError(tip));
        }
        return stInfo;
    }

    @Override
    public void onFailed(ServerApiCallback.ErrCode errCode, ApiError apiError) {
    }

    @Override
    public void onSucceeded() {
    }
}
