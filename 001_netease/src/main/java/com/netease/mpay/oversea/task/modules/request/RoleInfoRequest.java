/*
 * Reports a game role for a signed-in user and reads back the role data in the reply. getDatas
 * sends the ids, the token and the caller's role map serialized as JSON. buildResponse, reached
 * via parseContent, turns the reply's role field back into a string map.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;

import com.netease.mpay.oversea.task.modules.response.RoleInfoResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;
import com.netease.mpay.oversea.tools.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RoleInfoRequest extends BaseRequest {
    String deviceId;
    String userId;
    String token;
    String roleId;
    Map<String, String> roleInfo;

    public RoleInfoRequest(String deviceId, String userId, String token, String roleId,
                           Map<String, String> roleInfo) {
        super(1, "/api/users/roles");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.roleId = roleId;
        this.roleInfo = roleInfo;
    }
    
    protected RoleInfoResponse buildResponse(Context context, JSONObject jsonObject)
            throws JSONException {
        HashMap<String, String> roleRet = new HashMap<String, String>();

        // The role field holds JSON as text. It is read as a string and then parsed a second time
        // by JSONTokener into an object.
        JSONObject result = (JSONObject) new JSONTokener(getString(jsonObject, "role")).nextValue();
        // Every key of the parsed object is copied into the map through optString.
        for (Iterator iter = result.keys(); iter.hasNext(); ) {
            String iterKey = iter.next().toString();
            String iterVal = optString(result, iterKey);
            roleRet.put(iterKey, iterVal);
        }

        return new RoleInfoResponse(roleRet);
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("device_id", deviceId));
        list.add(new BasicNameValuePair("user_id", userId));
        list.add(new BasicNameValuePair("token", token));
        list.add(new BasicNameValuePair("role_id", roleId));

        // A null map sends no role_info field at all.
        if (roleInfo != null) {
            JSONObject jsonObject = new JSONObject();
            Set<String> keys = roleInfo.keySet();
            try {
                // Null values are skipped, so {level=10, name=null} becomes {"level":"10"}. If put
                // throws, the exception is logged and role_info is left out, because the add comes
                // after the loop inside the try.
                for (String key : keys) {
                    if(roleInfo.get(key)!=null){
                        jsonObject.put(key, roleInfo.get(key));
                    }
                }
                list.add(new BasicNameValuePair("role_info", jsonObject.toString()));
            } catch (JSONException e) {
                Logging.logStackTrace(e);
            }
        }
        return list;
    }

    @Override
    protected Object parseContent(Context context, JSONObject jsonObject) throws JSONException {
        return buildResponse(context, jsonObject);
    }
}
