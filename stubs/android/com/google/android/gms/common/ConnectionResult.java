/*
 * Stand-in for Google Play services and Google Fit (a sign-in service, not to be had here): the
 * client connects when an account is signed in, and the history is kept in memory.
 * Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /** Asks the user to sign in: the sign-in screen is not had here, so this only starts nothing. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + mErrorCode + "}";
    }
}
