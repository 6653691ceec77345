/*
 * Sends a DMM token login and inherits the login-reply parsing from BaseLoginRequest. The device
 * id and token are always sent, while the bind fields, the scene and the origin user id are added
 * only when present.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class DmmLoginRequest extends BaseLoginRequest {
    String deviceId;
    String dmmToken;
    String bindUserId;
    String bindUserToken;
    Scene scene;
    String originUserId;

    public DmmLoginRequest(String deviceId, String dmmToken, String bindUserId,
                           String bindUserToken, Scene scene, String originUserId) {
        super("/api/users/login/v2/dmm");
        this.deviceId = deviceId;
        this.dmmToken = dmmToken;
        this.bindUserId = bindUserId;
        this.bindUserToken = bindUserToken;
        this.scene = scene;
        this.originUserId = originUserId;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("device_id", deviceId));
        list.add(new BasicNameValuePair("dmm_token", dmmToken));
        // The bind pair goes out only when both the id and the token are non-empty; one without
        // the other sends neither.
        if (!TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken)) {
            list.add(new BasicNameValuePair("bind_user_id", bindUserId));
            list.add(new BasicNameValuePair("bind_user_token", bindUserToken));
        }

        // A null Scene, or one whose value is empty, leaves the scene field out entirely.
        final String scene = this.scene != null ? this.scene.getValue() : null;
        if (!TextUtils.isEmpty(scene)) {
            list.add(new BasicNameValuePair("scene", scene));
        }

        // A null or empty origin user id is omitted rather than sent blank.
        if (!TextUtils.isEmpty(originUserId)) {
            list.add(new BasicNameValuePair("origin_user_id", originUserId));
        }

        return list;
    }
}
