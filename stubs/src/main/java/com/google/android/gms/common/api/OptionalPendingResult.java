// Stand-in for Google Play services' OptionalPendingResult (com.google.android.gms.common.api):
// a result the stand-in SDK has already worked out, handed out by await.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class OptionalPendingResult<R> {
    private final R result;

    public OptionalPendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }
}
