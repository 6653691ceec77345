/*
 * Unbinds one login type from a user and reads back the account and the bound types listed in the
 * reply. getDatas sends the device id, token, user id and type code. buildResponse, reached via
 * parseContent, returns a LoginTypeListResponse.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;

import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.modules.response.LoginTypeListResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnbindAccountRequest extends BaseRequest {
    private String userId;
    private String token;
    /**
     * Numeric login type code, sent as its decimal string; for example, 3 becomes "3".
     */
    private int type;
    private String deviceId;

    public UnbindAccountRequest(String deviceId, String userId, String token, int type) {
        super(1, "/api/users/unbind");
        this.userId = userId;
        this.token = token;
        this.type = type;
        this.deviceId = deviceId;
    }

    protected LoginTypeListResponse buildResponse(Context context, JSONObject jsonObject)
            throws JSONException {
        // Reads bound_account_types the same way as BaseLoginRequest.parseLoginUser: one LoginType
        // per code in array order, with getInt throwing JSONException on a non-numeric element.
        // Only the account is kept from the user object.
        JSONObject userObj = getJSONObject(jsonObject, "user");
        JSONArray jsonArray = optJSONArray(userObj, "bound_account_types");
        ArrayList<LoginType> typeList = new ArrayList<LoginType>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                int code = jsonArray.getInt(i);
                LoginType type = LoginType.fromCode(code);
                typeList.add(type);
            }
        }

        return new LoginTypeListResponse(optString(userObj, "account"), typeList);
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("device_id", deviceId));
        list.add(new BasicNameValuePair("token", this.token));
        list.add(new BasicNameValuePair("user_id", this.userId));
        list.add(new BasicNameValuePair("type", this.type + ""));
        return list;
    }

    @Override
    protected Object parseContent(Context context, JSONObject jsonObject) throws JSONException {
        return buildResponse(context, jsonObject);
    }
}
