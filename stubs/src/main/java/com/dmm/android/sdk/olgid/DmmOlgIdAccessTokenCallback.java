// Stand-in for the DMM OLG ID SDK's DmmOlgIdAccessTokenCallback (com.dmm.android.sdk.olgid).
package com.dmm.android.sdk.olgid;

public interface DmmOlgIdAccessTokenCallback {
    enum Kind {
        INTERNAL_SESSION
    }

    enum ErrorKind {
        NETWORK_ERROR,
        ACCESS_TOKEN_EXPIRED,
        REQUIRE_LOGIN
    }

    void onFailure(DmmOlgId dmmOlgId, Kind accessTokenKind, ErrorKind error);

    void onSuccess(DmmOlgId dmmOlgId, Kind accessTokenKind);

    void onApiFailure(DmmOlgId dmmOlgId, Kind accessTokenKind, String code, String message);
}
