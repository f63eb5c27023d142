/*
 * Stand-in for Firebase Cloud Messaging (a push service, not to be had here): a push message is
 * handed to the service as an intent whose extras are its data, as the push service does.
 * Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

/** The app instance's push token: made on first use, dropped by deleteInstanceId. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String mToken;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return mToken;
    }

    public synchronized void deleteInstanceId() throws IOException {
        mToken = null;
    }
}
