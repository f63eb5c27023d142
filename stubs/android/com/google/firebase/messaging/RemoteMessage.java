/*
 * Stand-in for Firebase Cloud Messaging (a push service, not to be had here): a push message is
 * handed to the service as an intent whose extras are its data, as the push service does.
 * Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            if (!key.equals("from") && !key.equals("gcm.notification.body")) {
                data.put(key, String.valueOf(mBundle.get(key)));
            }
        }
        return data;
    }

    public Notification getNotification() {
        String body = mBundle.getString("gcm.notification.body");
        return body == null ? null : new Notification(body);
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
