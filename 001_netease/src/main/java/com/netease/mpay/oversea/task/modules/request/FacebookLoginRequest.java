/*
 * Sends a Facebook login with an account and an access token, and the reply is parsed as a login
 * result by BaseLoginRequest. The device id, account and token are always in the form, even when
 * null; the other fields are optional.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class FacebookLoginRequest extends BaseLoginRequest {
    String deviceId;
    
    String account;
    String accessToken;
    
    String bindUserId;
    String bindUserToken;
    Scene scene;

    String originUserId;

    public FacebookLoginRequest(String deviceId, String account, String accessToken,
                                String bindUserId, String bindUserToken, Scene scene, String originUserId) {
        super("/api/users/login/v2/facebook");
        this.deviceId = deviceId;
        this.account = account;
        this.accessToken = accessToken;
        this.bindUserId = bindUserId;
        this.bindUserToken = bindUserToken;
        this.scene = scene;
        this.originUserId = originUserId;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("device_id", deviceId));
        list.add(new BasicNameValuePair("account", account));
        list.add(new BasicNameValuePair("access_token", accessToken));
        // Both bind values must be non-empty for either of them to be sent, so a half-filled
        // binding is dropped.
        if(!TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken)){
            list.add(new BasicNameValuePair("bind_user_id", bindUserId));
            list.add(new BasicNameValuePair("bind_user_token", bindUserToken));
        }

        // Scene is an object here. Its value string is sent only when the object is non-null and
        // the value is non-empty.
        final String scene = this.scene!=null ? this.scene.getValue() : null;
        if(!TextUtils.isEmpty(scene)){
            list.add(new BasicNameValuePair("scene", scene));
        }

        // An empty or null origin user id is omitted rather than sent blank.
        if(!TextUtils.isEmpty(originUserId)){
            list.add(new BasicNameValuePair("origin_user_id", originUserId));
        }

        return list;
    }
}
