/*
 * Callback interface through which the AR engine reports to the app: per-frame tracking results,
 * cloud recognition requests, anchors being added, removed or updated, recognition and mask
 * updates, and errors with a code and message.
 */
package com.netease.insightar.callback;

import com.netease.insightar.ar.InsightARAnchorData;
import com.netease.insightar.ar.InsightARCloudRequest;
import com.netease.insightar.ar.InsightARResult;

public interface OnInsightARCallback {
    void onTracking(InsightARResult result);
    void onArCloudRequesting(InsightARCloudRequest request);
    void onAnchorAdded(InsightARAnchorData anchor);
    void onAnchorRemoved(InsightARAnchorData anchor);
    void onAnchorUpdated(InsightARAnchorData anchor);
    void onArRecognized(String anchorid,int errCode,boolean isTracking);
    void onArMaskUpdated(long anchorid,int maskPosX,int maskPosY,int maskSizeX,int maskSizeY);
    void onARError(int errCode,String msg);
}
