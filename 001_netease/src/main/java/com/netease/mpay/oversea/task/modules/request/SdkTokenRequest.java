/*
 * Describes the SDK-token login call to /api/users/login/v2/sdk_token. It sends the device ID,
 * user ID and token as request data, plus the account type code when the login type is known. The
 * endpoint is fixed in the constructor, and getDatas is the only override.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;

import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class SdkTokenRequest extends BaseLoginRequest {
    String deviceId;
    String token;
    String userId;
    LoginType loginType;

    public SdkTokenRequest(String deviceId, String token, String userId, LoginType loginType) {
        super("/api/users/login/v2/sdk_token");
        this.deviceId = deviceId;
        this.token = token;
        this.userId = userId;
        this.loginType = loginType;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        // The three identity pairs are added unconditionally, even when a value is null or empty,
        // in the order device_id, user_id, token.
        ArrayList<NameValuePair> datas = new ArrayList<>();
        datas.add(new BasicNameValuePair("device_id", deviceId));
        datas.add(new BasicNameValuePair("user_id", userId));
        datas.add(new BasicNameValuePair("token", token));
        // account_type is left out for UNKNOWN. loginType must not be null, because getCode is
        // called on it.
        if (loginType != LoginType.UNKNOWN) {
            datas.add(new BasicNameValuePair("account_type", "" + loginType.getCode()));
        }
        return datas;
    }
}
