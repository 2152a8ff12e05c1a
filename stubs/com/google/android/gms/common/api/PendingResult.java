/*
 * Stand-in for play-services-base's PendingResult: a result that arrives later; the callback is
 * called on the main thread once it is there. Status, Result and ResultCallback are the real
 * play-services-basement classes.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        // Each call posts again; the library allows only one callback.
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
