package com.netease.mpay.oversea.common2;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.Storage;

import java.util.UUID;

public class DeviceIdGenerator {

    /**
     * A new raw device id: the ANDROID_ID joined to a random UUID, digested.
     */
    public static String generate(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = (TextUtils.isEmpty(androidId) ? "" : androidId) + UUID.randomUUID();
        StringBuilder sb = new StringBuilder();
        for (byte b : Codec.hash(seed.getBytes())) {
            sb.append(String.format("%02x", b));
        }
        return sb.substring(0, 32);
    }

    /**
     * The id this device keeps (made once, then read back from DeviceIdManager's copies).
     */
    public static String getDeviceId(Context context) {
        return new DeviceIdManager(context, Storage.deviceKey()).getDeviceId();
    }
}
