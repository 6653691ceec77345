/*
 * Plain holder of an error's fields, filled by ServerApi and read by DialogHandler and
 * FinishActivityHandler.
 */
package com.netease.mpay.oversea.task.modules;

import java.util.ArrayList;

/**
 * An error from the server or the SDK: its code (0 for none), the text to show, a FAQ page and,
 * for a logged-out account, the types it is bound to.
 */
public class ApiError {
    public int code;
    /**
     * 0 when no string resource is set; DialogHandler uses it only when reason is null.
     */
    public int resId;
    public String reason;
    public String faqUrl;
    /**
     * Never null: it starts empty, and ServerApi appends the reply's bound_account_types to it.
     */
    public ArrayList<Integer> boundTypes = new ArrayList<Integer>();

    public ApiError(String reason) {
        this.reason = reason;
    }

    public ApiError(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public ApiError(int code, int resId, String reason) {
        this.code = code;
        this.resId = resId;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }
}
