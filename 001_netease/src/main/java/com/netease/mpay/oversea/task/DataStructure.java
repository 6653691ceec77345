package com.netease.mpay.oversea.task;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiConsts;
import com.netease.mpay.oversea.task.modules.ApiError;

public class DataStructure {

    /**
     * A task's outcome: result when success, else errCode and errData.
     */
    public static class StInfo<T> {
        public boolean success;
        public T result;
        public ServerApiCallback.ErrCode errCode;
        public ApiError errData;

        public StInfo<T> succeed(T result) {
            this.success = true;
            this.result = result;
            return this;
        }

        public StInfo<T> fail(ServerApiCallback.ErrCode errCode, ApiError errData) {
            this.success = false;
            this.errCode = errCode;
            this.errData = errData;
            return this;
        }
    }

    public static ServerApiCallback.ErrCode convert2StErrCode(ApiCallException e) {
        switch (e.getError() == null ? ApiConsts.CODE_OK : e.getError().getCode()) {
            case ApiConsts.CODE_NETWORK:
                return ServerApiCallback.ErrCode.ERR_RETRY;
            case ApiConsts.CODE_TOKEN_INVALID:
                return ServerApiCallback.ErrCode.ERR_LOGOUT;
            case ApiConsts.CODE_LOGIN_CONFLICT:
                return ServerApiCallback.ErrCode.ERR_LOGIN_CONFLICT;
            case ApiConsts.CODE_ACCOUNT_CHANGED:
                return ServerApiCallback.ErrCode.ERR_ACCOUNT_CHANGED;
            case ApiConsts.CODE_RECEIPT_INVALID:
                return ServerApiCallback.ErrCode.ERR_RECEIPT;
            case ApiConsts.CODE_ROLE_NULL:
                return ServerApiCallback.ErrCode.ERR_ROLE_NULL;
            case ApiConsts.CODE_ROLE_EXIST:
                return ServerApiCallback.ErrCode.ERR_ROLE_EXIST;
            default:
                return ServerApiCallback.ErrCode.ERR_DEFAULT;
        }
    }

    public static <T> StInfo<T> convert(ApiCallException e) {
        return new StInfo<T>().fail(convert2StErrCode(e), e.getError());
    }
}
