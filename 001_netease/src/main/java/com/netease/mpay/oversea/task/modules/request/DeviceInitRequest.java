/*
 * Builds the device registration form and reads the device id the server returns. getDatas sends
 * brand, model, a phone-or-tablet type, the fixed system name, an id and the OS release.
 * buildResponse, reached through parseContent, wraps device.id from the reply in a StringResponse.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.netease.mpay.oversea.common2.DeviceIdGenerator;
import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.task.modules.response.StringResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInitRequest extends BaseRequest {

    private final String systemName = "Android";
    private final String mobileType = "mobile";
    private final String tabletType = "tablet";
    private final String emptyValue = "";

    // 手机、平板
    private String deviceType(Context context) {
        // A screen whose size class is large or above, such as large or xlarge, counts as a tablet
        // at once. A smaller screen counts as a phone only if a cellular radio is detected, so a
        // small-screen device without one is still reported as a tablet.
        boolean isTablet = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet) {
            return tabletType;
        }
        return hasCellularRadio() ? mobileType : tabletType;
    }

    /**
     * Reads hidden system properties through reflection on android.os.SystemProperties.get(key,
     * default), with an empty default. A non-blank baseband version or a non-blank radio interface
     * implementation means a radio is present. If any reflection step fails, the exception is
     * caught and result stays false.
     */
    private boolean hasCellularRadio() {
        boolean result = false;
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            String baseband = (String) get.invoke(null, "gsm.version.baseband", "");
            String rilImpl = (String) get.invoke(null, "gsm.version.ril-impl", "");
            if (!baseband.trim().equals("") || !rilImpl.trim().equals("")) {
                result = true;
            }
        } catch (SecurityException | NoSuchMethodException | ClassNotFoundException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
        }
        return result;
    }

    public DeviceInitRequest() {
        super(1, "/api/devices/init");
    }

    protected StringResponse buildResponse(Context context, JSONObject jsonObject)
            throws JSONException {

        JSONObject deviceObj = getJSONObject(jsonObject, "device");
        return new StringResponse(getString(deviceObj, "id"));
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        // A null build string is replaced by the empty value, so each of these pairs has a
        // non-null value; Build.MODEL is sent under both device_name and device_model.
        list.add(new BasicNameValuePair("device_brand",
                Build.BRAND == null ? emptyValue : Build.BRAND));
        list.add(new BasicNameValuePair("device_name", Build.MODEL == null ? emptyValue : Build.MODEL));
        list.add(new BasicNameValuePair("device_type", deviceType(context)));
        list.add(new BasicNameValuePair("device_model", Build.MODEL == null ? emptyValue : Build.MODEL));
        list.add(new BasicNameValuePair("system_name", systemName));
        // A non-empty AppConfig.uuid takes precedence; an id is generated from the context only
        // when it is empty or null.
        String uuid = TextUtils.isEmpty(AppConfig.uuid) ? DeviceIdGenerator.getDeviceId(context)
                : AppConfig.uuid;
        list.add(new BasicNameValuePair("uuid", uuid));
        list.add(new BasicNameValuePair("system_version", Build.VERSION.RELEASE));
        return list;
    }

    @Override
    protected Object parseContent(Context context, JSONObject jsonObject) throws JSONException {
        return buildResponse(context, jsonObject);
    }
}
