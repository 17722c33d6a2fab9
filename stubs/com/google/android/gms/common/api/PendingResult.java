package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' pending result: the result is ready at once and goes to the
 * callback when it is set.
 */
public class PendingResult<R> {

    final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
