/*
 * Stand-in for Google Play services and Google Fit (a sign-in service, not to be had here): the
 * client connects when an account is signed in, and the history is kept in memory.
 * Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public static final int SIGN_IN_MODE_REQUIRED = 1;

    /** Whether a Google account has signed in to Fit on this phone. */
    private static volatile boolean sSignedIn = true;

    /**
     * Not in the real client: this shared flag alone decides whether later connect attempts
     * succeed or fail.
     */
    public static void setSignedIn(boolean signedIn) {
        sSignedIn = signedIn;
    }

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConnected = false;
    private volatile boolean mConnecting = false;

    private GoogleApiClient(Builder builder) {
        mCallbacks = builder.mCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    public void connect() {
        connect(0);
    }

    /**
     * Ignores signInMode, unlike the real client; the outcome comes from the flag and is posted to
     * the main looper.
     */
    public void connect(int signInMode) {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnecting = false;
                if (sSignedIn) {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : mCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : mFailedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                }
            }
        });
    }

    public void disconnect() {
        mConnected = false;
        mConnecting = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Ignores the API, as addScope ignores its scope, where the real builder records both.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
