/*
 * Fetches a user's info with the device ID, user ID and token, and parses the bound accounts into
 * a BoundAccountsResponse keyed by login type. parseContent forwards the reply to parseUserInfo.
 * That method reads user.bound_accounts, a JSON object whose keys are numeric login-type codes and
 * whose values hold a nickname.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;

import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.modules.response.BoundAccountsResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoRequest extends BaseRequest {

    String deviceId;
    String userId;
    String token;

    public UserInfoRequest(String deviceId, String userId, String token) {
        super(0, "/api/games/user/info");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        // All three pairs are sent unconditionally, even when a value is null or empty.
        ArrayList<NameValuePair> datas = new ArrayList<>();
        datas.add(new BasicNameValuePair("device_id", deviceId));
        datas.add(new BasicNameValuePair("user_id", userId));
        datas.add(new BasicNameValuePair("token", token));
        return datas;
    }

    @Override
    protected Object parseContent(Context context, JSONObject content) throws JSONException {
        return parseUserInfo(context, content);
    }

    protected BoundAccountsResponse parseUserInfo(Context context, JSONObject content) throws JSONException {

        // A missing user object or bound_accounts object gives an empty response rather than an
        // error.
        JSONObject user = content.optJSONObject("user");
        JSONObject boundAccounts = null;
        if (user != null) {
            boundAccounts = user.optJSONObject("bound_accounts");
        }
        BoundAccountsResponse boundAccountsResponse = new BoundAccountsResponse();
        if (boundAccounts != null) {
            Iterator<String> it = boundAccounts.keys();
            while (it.hasNext()) {
                // Keys must be decimal login-type values; "1" maps to LoginType.fromCode(1). A
                // non-numeric key throws NumberFormatException, which is not a JSONException.
                String typeStr = it.next();
                JSONObject account = boundAccounts.optJSONObject(typeStr);
                String nickname = null;
                // A value that is not an object still records the account, with a null nickname;
                // an object without a nickname field gives the empty string from optString.
                if (account != null) {
                    nickname = account.optString("nickname");
                }
                LoginType type = LoginType.fromCode(Integer.valueOf(typeStr));
                // Keys that map to the same login type, e.g. "1" and "01", share one map slot, so
                // the later key in iteration order replaces the earlier account.
                boundAccountsResponse.putAccount(type, new BoundAccountsResponse.BoundAccount(nickname));
            }
        }
        return boundAccountsResponse;
    }
}
