/*
 * Stand-in for Google Play services and Google Fit (a sign-in service, not to be had here): the
 * client connects when an account is signed in, and the history is kept in memory.
 * Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.common.api;

public final class Status {
    public static final Status SUCCESS = new Status(0);

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + "}";
    }
}
