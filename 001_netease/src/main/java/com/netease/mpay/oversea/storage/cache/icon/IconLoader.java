package com.netease.mpay.oversea.storage.cache.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.netease.mpay.oversea.common2.Codec;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NetConsts;
import com.netease.mpay.oversea.tools.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Icons the server names by URL, downloaded once into the app's cache folder (one per game).
 */
public class IconLoader {

    private static File cacheFile(Context context, String gameId, String url) {
        File dir = new File(context.getCacheDir(), "mpay_icons_" + gameId);
        dir.mkdirs();
        StringBuilder name = new StringBuilder();
        for (byte b : Codec.hash(url.getBytes())) {
            name.append(String.format("%02x", b));
        }
        return new File(dir, name.toString());
    }

    /**
     * Makes sure the icon is in the cache; false when it isn't and couldn't be fetched.
     */
    public static boolean load(Context context, String gameId, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        File file = cacheFile(context, gameId, url);
        if (file.isFile()) {
            return true;
        }
        try {
            FetchUrl.Response response = FetchUrl.fetchUrl(0, url, null, null, null,
                    NetConsts.NETWORK_CONNECTION_TIMEOUT, NetConsts.NETWORK_SOCKET_TIMEOUT);
            if (response.code != 200) {
                return false;
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(response.data);
            }
            return true;
        } catch (FetchUrl.FetchUrlException | IOException e) {
            Logging.logStackTrace(e);
            return false;
        }
    }

    /**
     * The icon scaled to width x height, or null when it can't be had.
     */
    public static Bitmap load(Context context, String gameId, String url, int width, int height) {
        if (!load(context, gameId, url)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(cacheFile(context, gameId, url).getPath());
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
