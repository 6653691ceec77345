package com.netease.ntunisdk.base;

import com.netease.download.downloader.DownloadProxy;

/** UniSDK entry point; so far only the download side. */
public class SdkMgr {

    /** The download engine's entry: setContext, setDownloadCallback, extendFunc(json). */
    public static DownloadProxy getDLInst() {
        return DownloadProxy.getInstance();
    }
}
