/*
 * Holds the shared check that turns a reply's error code into an ApiCallException.
 */
package com.netease.mpay.oversea.task.modules.request;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.ApiConsts;

public class Request {
    /**
     * Throws for an error that carries a code other than CODE_OK.
     */
    public static void checkResponse(ApiError error) throws ApiCallException {
        // A null error or code 0 passes. Any other code throws, including an HTTP status that
        // ServerApi copied in.
        if (error != null && error.code != ApiConsts.CODE_OK) {
            throw new ApiCallException(error);
        }
    }
}
