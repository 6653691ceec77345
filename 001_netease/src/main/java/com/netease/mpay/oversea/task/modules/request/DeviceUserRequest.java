/*
 * Builds GET URLs whose query string carries device and user parameters for help and binding
 * pages. buildUrl merges the inherited query pairs with the pairs from createDatas, encodes them
 * with NetUtils.encodeQs and appends them to getURL(). Each nested subclass widens getDatas by
 * calling the parent first and then adding its own pairs. Each also offers a static fetch method
 * that checks the required arguments and returns either the built URL or a fallback.
 * SceneBindRequest also replaces the endpoint with a URL from the caller by overriding getURL.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.task.modules.response.Response;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;
import com.netease.mpay.oversea.task.net.NetUtils;

import java.util.ArrayList;

public class DeviceUserRequest extends BaseRequest<Response> {

    private Context context;
    private String deviceId;
    private String appId;
    private String userId;

    /**
     * apiPath goes to the base request; SceneBindRequest passes null here and supplies its full
     * URL through getURL instead.
     */
    public DeviceUserRequest(Context context, String appId, String deviceId, String userId, String apiPath) {
        super(0, apiPath);
        this.context = context;
        this.deviceId = deviceId;
        this.appId = appId;
        this.userId = userId;
    }

    /**
     * Returns getURL() unchanged when the encoded query is empty, null when there is a query but
     * no URL, and otherwise the URL plus a separator plus the query. Example: URL
     * ".../api/help/review" with query "device_id=d1" gives ".../api/help/review?device_id=d1"; a
     * URL that already contains "?" gets "&" instead.
     */
    public String buildUrl() {
        ArrayList<NameValuePair> query = createQueryDatas(context, appId);
        ArrayList<NameValuePair> postedDatas = createDatas(context);
        // Query pairs are appended after the posted pairs, so they come last in the encoded
        // string; when either list is null the query pairs are not merged.
        if (postedDatas != null && query != null) {
            postedDatas.addAll(query);
        }
        String qs = NetUtils.encodeQs(postedDatas);
        String url = getURL();
        if (!TextUtils.isEmpty(qs)) {
            if (!TextUtils.isEmpty(url)) {
                StringBuilder sb = new StringBuilder(url);
                if (url.contains("?")) {
                    sb.append("&");
                } else { sb.append("?"); }
                url = sb.append(qs).toString();
            } else {
                url = null;
            }
        }
        return url;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {

        ArrayList<NameValuePair> datas = new ArrayList<NameValuePair>();

        // Null or empty IDs are left out rather than sent as empty parameters. The returned list
        // must stay mutable, because subclasses add to it.
        if (!TextUtils.isEmpty(deviceId)) {
            datas.add(new BasicNameValuePair("device_id", deviceId));
        }
        if (!TextUtils.isEmpty(userId)) {
            datas.add(new BasicNameValuePair("user_id", userId));
        }

        return datas;
    }

    public static class ReviewHelpRequest extends DeviceUserRequest {

        /**
         * Review requests send no device or user ID, so only the inherited query pairs can reach
         * the URL.
         */
        public ReviewHelpRequest(Context context, String appId) {
            super(context, appId, null, null, "/api/help/review");
        }

        /**
         * Without an app ID this returns the bare review path on the current host with no query
         * string; otherwise it builds the full request URL.
         */
        public static String fetchReviewUrl(Context context, String appId) {
            return TextUtils.isEmpty(appId) ? AppConfig.currentHost + "/api/help/review" : new ReviewHelpRequest(context, appId)
                    .buildUrl();
        }

    }

    public static class SceneBindRequest extends DeviceUserRequest {

        String bindUserId;
        String bindUserToken;
        BaseRequest.Scene scene;
        String url;
        String originUserId;

        /**
         * deviceId becomes the parent's device_id, and userId is passed as null, so user_id is
         * never sent; originUserId is only used for the login scene.
         */
        public SceneBindRequest(Context context, String appId, String deviceId, String originUserId, String bindUserId, String bindUserToken, BaseRequest.Scene scene, String url) {
            super(context, appId, deviceId, null, null);
            this.url = url;
            this.scene = scene;
            this.bindUserToken = bindUserToken;
            this.bindUserId = bindUserId;
            this.originUserId = originUserId;
        }

        /**
         * Returns null unless appId, deviceId and url are all non-empty; the null API path given
         * to the parent does not matter because getURL is overridden.
         */
        public static String fetchBindUrl(Context context, String appId, String deviceId, String originUserId, String bindUserId, String bindUserToken, BaseRequest.Scene scene, String url) {
            return (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(url)) ? new SceneBindRequest(context, appId, deviceId, originUserId, bindUserId, bindUserToken, scene, url)
                    .buildUrl() : null;
        }

        @Override
        protected ArrayList<NameValuePair> getDatas(Context context) {

            ArrayList<NameValuePair> datas = super.getDatas(context);

            // The scene parameter is sent only when a scene is given and its value is non-empty.
            String sceneStr = null;
            if (null != scene) {
                sceneStr = scene.getValue();
            }
            if (!TextUtils.isEmpty(sceneStr)) {
                datas.add(new BasicNameValuePair("scene", sceneStr));
            }

            // Bind credentials are sent only as a pair; one without the other sends neither.
            if (!TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken)) {
                datas.add(new BasicNameValuePair("bind_user_id", bindUserId));
                datas.add(new BasicNameValuePair("bind_user_token", bindUserToken));
            }

            if (null != scene) {
                if (scene == Scene.LOGIN && !TextUtils.isEmpty(originUserId)) {
                    datas.add(new BasicNameValuePair("origin_user_id", originUserId));
                }
            }
            return datas;
        }

        /**
         * Returns the caller's URL, so buildUrl appends the query to that URL instead of to an API
         * path.
         */
        @Override
        public String getURL() {
            return url;
        }

    }

    public static class ClientErrorRequest extends DeviceUserRequest {
        private int errorCode = -1000;

        public ClientErrorRequest(Context context, String appId, String deviceId, String userId, int errorCode) {
            super(context, appId, deviceId, userId, "/api/help/client");
            this.errorCode = errorCode;
        }

        /**
         * Returns null unless appId and deviceId are non-empty; an empty userId is allowed and is
         * then left out of the query.
         */
        public static String fetchClientUrl(Context context, String appId, String deviceId, String userId, int errorCode) {
            return (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(deviceId)) ? new ClientErrorRequest(context, appId, deviceId, userId, errorCode)
                    .buildUrl() : null;
        }

        @Override
        protected ArrayList<NameValuePair> getDatas(Context context) {
            ArrayList<NameValuePair> datas = super.getDatas(context);
            // error_code is always sent as a decimal string, e.g. errorCode 7 becomes "7".
            datas.add(new BasicNameValuePair("error_code", "" + errorCode));
            return datas;
        }
    }
}
