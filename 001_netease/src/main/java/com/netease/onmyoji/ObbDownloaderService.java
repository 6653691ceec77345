/*
 * Configures the expansion-file DownloaderService base class by supplying the licensing public
 * key, the salt and the alarm receiver class it asks for through these overrides.
 */
package com.netease.onmyoji;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ObbDownloaderService extends DownloaderService {
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // Placeholder salt; replace with the application's own values.
    public static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The name is taken from the class object, so it stays correct if ObbAlarmReceiver is
        // renamed or moved.
        return ObbAlarmReceiver.class.getName();
    }

}
