/*
 * Stand-in for Google Play services and Google Fit (a sign-in service, not to be had here): the
 * client connects when an account is signed in, and the history is kept in memory.
 * Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
