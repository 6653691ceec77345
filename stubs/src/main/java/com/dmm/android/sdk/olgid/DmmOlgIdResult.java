// Stand-in for the DMM OLG ID SDK's DmmOlgIdResult (com.dmm.android.sdk.olgid).
package com.dmm.android.sdk.olgid;

public class DmmOlgIdResult {
    public enum ErrorKind {
        AccessTokenExpired,
        CheckUserError,
        NotPublishedIntSession,
        RequireLogin,
        OlgIdValidityError
    }

    private final ErrorKind errorKind;
    private final int errorCode;
    private final Object callbackResponseBody;

    DmmOlgIdResult(ErrorKind errorKind, int errorCode, Object callbackResponseBody) {
        this.errorKind = errorKind;
        this.errorCode = errorCode;
        this.callbackResponseBody = callbackResponseBody;
    }

    public boolean isSuccess() {
        return errorKind == null;
    }

    public ErrorKind getErrorKind() {
        return errorKind;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getCallbackResponseBody() {
        return callbackResponseBody;
    }
}
