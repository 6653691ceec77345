package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.storage.store.ConfigStore;
import com.netease.mpay.oversea.storage.store.DeviceInfoStore;
import com.netease.mpay.oversea.storage.store.HostStore;
import com.netease.mpay.oversea.storage.store.LoginRecordStore;
import com.netease.mpay.oversea.storage.tables.ReceiptStorage;
import com.netease.mpay.oversea.storage.tables.RoleStorage;

/**
 * The stores of one game. The device registration is device-wide: it is kept under
 * deviceKey() and mirrored into a file every game shares.
 */
public class Storage {
    private final Context context;
    private final String gameId;

    public Storage(Context context, String gameId) {
        this.context = context;
        this.gameId = gameId;
    }

    public static String deviceKey() {
        return TextUtils.isEmpty(AppConfig.storageKey) ? "device" : AppConfig.storageKey;
    }

    public LoginRecordStore loginRecordStore() {
        return new LoginRecordStore(context, gameId);
    }

    public ConfigStore configStore() {
        return new ConfigStore(context, gameId + "_config");
    }

    public DeviceInfoStore deviceInfoStore() {
        return new DeviceInfoStore(context, deviceKey());
    }

    public HostStore getHostStore() {
        return new HostStore(context, gameId);
    }

    public ReceiptStorage getReceiptStorage() {
        return new ReceiptStorage(context, gameId + "_receipt");
    }

    public RoleStorage getRoleStorage() {
        return new RoleStorage(context, gameId + "_role");
    }
}
