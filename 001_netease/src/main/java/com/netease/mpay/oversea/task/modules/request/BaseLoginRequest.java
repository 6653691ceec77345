/*
 * Turns a login reply into a ProviderInfoResponse for the login requests that extend this class.
 * Subclasses supply only the endpoint path and their form fields. parseContent hands the reply to
 * buildResponse, which by default calls the shared parseLoginUser. parseLoginJson runs the same
 * parsing on a raw JSON string held outside a request.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.task.modules.response.ProviderInfoResponse;
import com.netease.mpay.oversea.tools.Logging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLoginRequest extends BaseRequest {
    protected BaseLoginRequest(String apiUrl) {
        super(1, apiUrl);
    }

    /**
     * Returns null for a null or empty string. It also returns null when the text is not valid
     * JSON or a JSONException is raised while reading it; in that case the exception is logged
     * rather than thrown.
     */
    public static ProviderInfoResponse parseLoginJson(String string){
        if(TextUtils.isEmpty(string)){
            return null;
        }
        ProviderInfoResponse response = null;
        try {
            JSONObject jsonObject = new JSONObject(string);
            response = parseLoginUser(jsonObject);
        } catch (JSONException e) {
            Logging.logStackTrace(e);
        }
        return response;
    }

    /**
     * Each code in bound_account_types becomes one LoginType, kept in the array's order; getInt
     * throws JSONException for an element that is not a number. confirm_message is read from the
     * top-level object, not from user, and org.json optString yields an empty string when it is
     * absent.
     */
    private static ProviderInfoResponse parseLoginUser(JSONObject jsonObject) throws JSONException {
        JSONObject userObj = getJSONObject(jsonObject, "user");
        JSONArray jsonArray = optJSONArray(userObj, "bound_account_types");
        ArrayList<LoginType> typeList = new ArrayList<LoginType>();
        if(jsonArray!=null){
            for (int i = 0; i < jsonArray.length(); i++) {
                int code = jsonArray.getInt(i);
                LoginType type = LoginType.fromCode(code);
                typeList.add(type);
            }
        }

        String notice = jsonObject.optString("confirm_message");

        return new ProviderInfoResponse(optString(userObj, "id"),
                optString(userObj, "account"), optString(userObj, "login_token"),
                optString(userObj, "token"), notice, typeList);
    }

    /**
     * Subclasses may override this to build a different result; the default reuses parseLoginUser.
     */
    protected ProviderInfoResponse buildResponse(Context context, JSONObject jsonObject) throws JSONException {
        return parseLoginUser(jsonObject);
    }

    @Override
    protected Object parseContent(Context context, JSONObject jsonObject) throws JSONException {
        return buildResponse(context, jsonObject);
    }
}
