/*
 * Sends a Google sign-in with a server auth code, and the reply is parsed as a login result
 * through BaseLoginRequest. The device id, auth code and scene are always sent, even when null.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class GoogleLoginRequest extends BaseLoginRequest {
    String deviceId;
    String authCode;
    String scene;

    String bindUserId;
    String bindUserToken;

    String originUserId;

    public GoogleLoginRequest(String deviceId, String scene, String authCode,
                              String bindUserId, String bindUserToken, String originUserId) {
        super("/api/users/login/v2/google");
        this.deviceId = deviceId;
        this.scene = scene;
        this.authCode = authCode;
        this.bindUserId = bindUserId;
        this.bindUserToken = bindUserToken;
        this.originUserId = originUserId;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("device_id", deviceId));
        list.add(new BasicNameValuePair("auth_code", authCode));
        // Unlike in the DMM and Facebook requests, scene here is a plain string and is sent
        // without an emptiness check.
        list.add(new BasicNameValuePair("scene", scene));

        // origin_user_id is added only when non-empty.
        if(!TextUtils.isEmpty(originUserId)){
            list.add(new BasicNameValuePair("origin_user_id", originUserId));
        }
        // The bind pair needs both values to be non-empty; otherwise neither field is sent.
        if(!TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken)){
            list.add(new BasicNameValuePair("bind_user_id", bindUserId));
            list.add(new BasicNameValuePair("bind_user_token", bindUserToken));
        }

        return list;
    }
}
