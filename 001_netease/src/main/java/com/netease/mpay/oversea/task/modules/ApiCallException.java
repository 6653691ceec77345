/*
 * Carries an ApiError out of ServerApi.fetch; the exception message is the error's reason, or null
 * for a null error.
 */
package com.netease.mpay.oversea.task.modules;

public class ApiCallException extends Exception {
    private final ApiError error;

    public ApiCallException(ApiError error) {
        super(error == null ? null : error.reason);
        this.error = error;
    }

    public ApiError getError() {
        return error;
    }
}
