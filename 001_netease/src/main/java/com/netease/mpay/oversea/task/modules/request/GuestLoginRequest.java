/*
 * Sends a guest login for a device, and the reply is parsed as a login result via
 * BaseLoginRequest. The device id and scene are always sent; the account is sent only when
 * non-empty.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class GuestLoginRequest extends BaseLoginRequest {
    String deviceId;
    String account;
    String scene;
    
    public GuestLoginRequest(String deviceId, String scene, String account) {
        super("/api/users/login/guest");
        this.deviceId = deviceId;
        this.account = account;
        this.scene = scene;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("device_id", deviceId));
        list.add(new BasicNameValuePair("scene", scene));

        // A null or empty account leaves the field out instead of sending it blank.
        if(!TextUtils.isEmpty(account)){
            list.add(new BasicNameValuePair("account", account));
        }

        return list;
    }
}
