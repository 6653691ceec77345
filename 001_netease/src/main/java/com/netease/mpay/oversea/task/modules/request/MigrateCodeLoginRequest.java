/*
 * Builds a web URL whose query string carries the device id and the migrate code, instead of
 * posting them. buildMigrateLoginUrl checks its inputs, creates a request and calls
 * appendQueryString. appendQueryString joins the base class's form data with query data built from
 * the migrate code and encodes the result with NetUtils.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.modules.response.Response;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;
import com.netease.mpay.oversea.task.net.NetUtils;

import java.util.ArrayList;

public class MigrateCodeLoginRequest extends BaseRequest<Response> {
    private Context context;
    private String deviceId;
    private String migrateCode;

    public MigrateCodeLoginRequest(Context context, String migrateCode, String deviceId) {
        super(1, "user_center/migrate_code/login");
        this.context = context;
        this.deviceId = deviceId;
        this.migrateCode = migrateCode;
    }

    /**
     * Returns null when the context is null or any of the three strings is null or empty.
     */
    public static String buildMigrateLoginUrl(Context context, String migrateCode, String deviceId,
                                              String webUrl) {
        if (context != null && !TextUtils.isEmpty(migrateCode) && !TextUtils.isEmpty(deviceId)
                && !TextUtils.isEmpty(webUrl)) {
            MigrateCodeLoginRequest request = new MigrateCodeLoginRequest(context, migrateCode,
                    deviceId);
            return request.appendQueryString(webUrl);
        } else {
            return null;
        }
    }

    public String appendQueryString(String url) {
        // The query data built from the migrate code is appended after the form data, so the form
        // fields come first in the string. If either list is null, nothing is merged.
        ArrayList<NameValuePair> headers = createQueryDatas(context, migrateCode);
        ArrayList<NameValuePair> params = createDatas(context);
        if (params != null && headers != null) {
            params.addAll(headers);
        }

        final String queryString = NetUtils.encodeQs(params);
        // With a non-empty encoded string the result is the url, then "?", then that string. An
        // empty encoded string yields null, not the bare url.
        return !TextUtils.isEmpty(queryString) ? new StringBuilder(url)
                .append("?").append(queryString).toString() : null;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("device_id", deviceId));
        return list;
    }
}
