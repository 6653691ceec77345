package com.netease.mpay.oversea.task;

import com.netease.mpay.oversea.task.modules.ApiError;

public interface ServerApiCallback<T> {

    enum ErrCode {
        ERR_DEFAULT, ERR_RETRY, ERR_CANCEL, ERR_LOGOUT, ERR_LOGIN_CONFLICT, ERR_ACCOUNT_CHANGED,
        ERR_RECEIPT, ERR_ROLE_NULL, ERR_ROLE_EXIST, ERR_GOOGLE_SERVICE;

        /** The stored account is no longer valid and the user has to log in again. */
        public boolean isLogout() {
            return this == ERR_LOGOUT;
        }
    }

    void onSuccess(T result);

    void onFailure(ErrCode code, ApiError error);
}
