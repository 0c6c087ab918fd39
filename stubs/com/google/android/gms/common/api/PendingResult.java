/*
 * Stand-in for Play services' pending result: the result is already there, so the callback is
 * called at once.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback, long maxWaitTime, TimeUnit unit) {
        callback.onResult(result);
    }
}
