/*
 * Stand-in for Google Play services and Google Fit (a sign-in service, not to be had here): the
 * client connects when an account is signed in, and the history is kept in memory.
 * Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/** The result is ready at once: the history is in memory. */
public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await(long time, TimeUnit unit) {
        return mResult;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(mResult);
    }
}
