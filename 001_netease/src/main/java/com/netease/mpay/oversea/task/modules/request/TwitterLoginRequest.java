/*
 * Sends a Twitter login with an auth credential string, and the reply is parsed as a login result
 * through BaseLoginRequest. The device id, credential and scene are always sent, even when null.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class TwitterLoginRequest extends BaseLoginRequest {
    String deviceId;
    String scene;

    String authCredential;
    String bindUserId;
    String bindUserToken;

    String originUserId;

    public TwitterLoginRequest(String deviceId, String scene, String authCredential,
                              String bindUserId, String bindUserToken, String originUserId) {
        super("/api/users/login/v2/twitter");
        this.deviceId = deviceId;
        this.scene = scene;
        this.authCredential = authCredential;
        this.bindUserId = bindUserId;
        this.bindUserToken = bindUserToken;
        this.originUserId = originUserId;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("device_id", deviceId));
        list.add(new BasicNameValuePair("auth_credential", authCredential));
        list.add(new BasicNameValuePair("scene", scene));

        // origin_user_id is added only when non-empty.
        if(!TextUtils.isEmpty(originUserId)){
            list.add(new BasicNameValuePair("origin_user_id", originUserId));
        }
        // The bind pair requires both values to be non-empty. If either is missing, neither is
        // sent, so the form never holds only one of them.
        if(!TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken)){
            list.add(new BasicNameValuePair("bind_user_id", bindUserId));
            list.add(new BasicNameValuePair("bind_user_token", bindUserToken));
        }

        return list;
    }
}
