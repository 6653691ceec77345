// Stand-in for the DMM OLG ID SDK's DmmGetOlgIdCallback (com.dmm.android.sdk.olgid).
package com.dmm.android.sdk.olgid;

public interface DmmGetOlgIdCallback {
    void onCancel(DmmOlgId dmmOlgId);

    void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress progress, DmmOlgIdResult result);

    void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult result);
}
