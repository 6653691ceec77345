/*
 * Callbacks that receive download start, progress and finish events as JSON objects.
 */
package com.netease.download.downloader;

import org.json.JSONObject;

public interface DownloadListener {

    void onStart(JSONObject data);

    void onProgress(JSONObject data);

    void onFinish(JSONObject data);
}
