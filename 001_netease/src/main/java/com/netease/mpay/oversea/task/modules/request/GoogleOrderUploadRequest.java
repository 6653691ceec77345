/*
 * Uploads Google order data for a signed-in user. The device id, user id, token and orders string
 * are all sent as they are, with no emptiness checks. The class adds no reply parsing of its own
 * and is typed as StringResponse through BaseRequest.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;

import com.netease.mpay.oversea.task.modules.response.StringResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class GoogleOrderUploadRequest extends BaseRequest<StringResponse> {
    String deviceId;
    String userId;
    String token;
    String orders;

    /**
     * Nothing is validated here, so null values go straight into the form.
     */
    public GoogleOrderUploadRequest(String deviceId, String userId, String token, String orders) {
        super(1, "/api/orders/upload/google");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.orders = orders;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("device_id", deviceId));
        list.add(new BasicNameValuePair("user_id", userId));
        list.add(new BasicNameValuePair("token", token));
        list.add(new BasicNameValuePair("orders", orders));
        return list;
    }
}
