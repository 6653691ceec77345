/*
 * Base of each endpoint: a subclass gives its method, path, own parameters and parser. The base
 * adds app_id and platform to every query and picks the host. It also offers null-tolerant JSON
 * readers whose failures surface as JSONException, which ServerApi turns into a data-parsing
 * error.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.task.modules.response.StringResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One account-server endpoint: method 0 is GET, 1 is POST; path is taken on the current host.
 * getDatas gives the endpoint's own parameters, createQueryDatas the ones every request carries.
 */
public abstract class BaseRequest<T> {

    public enum Scene {
        QUERY, LOGIN, REFRESH, BIND_USER, SWITCH_ACCOUNT, DYNAMIC_WEB, INHERIT_LOGIN;

        /** The name as the server takes it, e.g. "switch_account". */
        public String getValue() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final int method;
    private final String path;

    public BaseRequest(int method, String path) {
        this.method = method;
        this.path = path;
    }

    protected abstract ArrayList<NameValuePair> getDatas(Context context);

    /**
     * For an endpoint whose reply carries nothing to read, the reply's text.
     */
    protected Object parseContent(Context context, JSONObject jsonObject) throws JSONException {
        // The default keeps the whole reply as JSON text in a StringResponse.
        return new StringResponse(jsonObject.toString());
    }

    public Object parse(Context context, JSONObject jsonObject) throws JSONException {
        // ServerApi casts whatever this returns to its T, so a subclass's parser must return that
        // type.
        return parseContent(context, jsonObject);
    }

    public ArrayList<NameValuePair> createDatas(Context context) {
        ArrayList<NameValuePair> datas = getDatas(context);
        // Copied so callers may add to the list without altering what getDatas holds; null becomes
        // an empty list.
        return datas == null ? new ArrayList<NameValuePair>() : new ArrayList<NameValuePair>(datas);
    }

    /**
     * appId is the game id that ServerApi was built with. These pairs go into the URL query for
     * both GET and POST.
     */
    public ArrayList<NameValuePair> createQueryDatas(Context context, String appId) {
        ArrayList<NameValuePair> datas = new ArrayList<NameValuePair>();
        datas.add(new BasicNameValuePair("app_id", appId));
        datas.add(new BasicNameValuePair("platform", "android"));
        return datas;
    }

    public String getURL() {
        // An empty or null currentHost falls back to defaultHost; path is appended as is, with no
        // separator added.
        return (TextUtils.isEmpty(AppConfig.currentHost) ? AppConfig.defaultHost : AppConfig.currentHost) + path;
    }

    protected static JSONObject getJSONObject(JSONObject object, String key) throws JSONException {
        if (object == null) {
            // A missing parent object fails like a missing key, so a parser can chain lookups and
            // get one kind of error.
            throw new JSONException("no object for " + key);
        }
        return object.getJSONObject(key);
    }

    protected static String getString(JSONObject object, String key) throws JSONException {
        if (object == null) {
            throw new JSONException("no object for " + key);
        }
        return object.getString(key);
    }

    protected static String optString(JSONObject object, String key) {
        // isNull is true for a missing key and for a JSON null, so both give null rather than a
        // text.
        return object == null || object.isNull(key) ? null : object.optString(key, null);
    }

    protected static JSONArray optJSONArray(JSONObject object, String key) {
        return object == null ? null : object.optJSONArray(key);
    }

    protected static boolean optBoolean(JSONObject object, String key) {
        return optBoolean(object, key, false);
    }

    protected static boolean optBoolean(JSONObject object, String key, boolean fallback) {
        // A null object or a missing key gives the fallback.
        return object == null ? fallback : object.optBoolean(key, fallback);
    }
}
