/*
 * Requests the user-center configuration for a device and turns the reply into a
 * UserCenterResponse of entrance entries. getDatas always sends the device ID and adds the user
 * credentials only as a complete pair. parseContent hands the reply JSON to parseUserCenter, which
 * walks the entrance array and keeps each entry that parseEntry accepts.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.modules.response.UserCenterResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterConfigRequest extends BaseRequest {

    String deviceId;
    String userId;
    String token;

    public UserCenterConfigRequest(String deviceId, String userId, String token) {
        super(0, "/api/games/user_center/config");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {

        ArrayList<NameValuePair> datas = new ArrayList<NameValuePair>();
        datas.add(new BasicNameValuePair("device_id", deviceId));
        // A user ID without a token, or a token without a user ID, sends neither, so the request
        // is then made for the device alone.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
            datas.add(new BasicNameValuePair("user_id", userId));
            datas.add(new BasicNameValuePair("token", token));
        }
        return datas;

    }

    @Override
    protected Object parseContent(Context context, JSONObject content) throws JSONException {
        return parseUserCenter(context, content);
    }

    protected UserCenterResponse parseUserCenter(Context context, JSONObject content) throws JSONException {

        // getJSONObject throws JSONException when user_center is missing or is not an object, so
        // that failure propagates out of parsing; a missing entrance array yields an empty
        // response instead.
        JSONObject userCenter = content.getJSONObject("user_center");
        JSONArray entriesArray = null;
        if (userCenter != null) {
            entriesArray = userCenter.optJSONArray("entrance");
        }
        UserCenterResponse userCenterResponse = new UserCenterResponse();
        if (entriesArray != null) {
            // Each array element must be a JSON object, or getJSONObject throws; entries for which
            // parseEntry returns null are skipped.
            for (int i = 0, entryCount = entriesArray.length(); i < entryCount; ++i) {
                UserCenterResponse.UserCenterEntry entry = UserCenterResponse.UserCenterEntry.parseEntry(entriesArray.getJSONObject(i));
                if (entry != null) {
                    userCenterResponse.addEntry(entry);
                }
            }
        }
        return userCenterResponse;
    }
}
