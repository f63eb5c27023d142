/*
 * Stand-in for AWS Mobile Analytics (a cloud service, not to be had here): it records the events
 * and sessions instead of sending them. Only the members that the app calls; see README.md,
 * "stubs/".
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> sInstances = new HashMap<>();

    private final SessionClient mSessionClient = new SessionClient();
    private final EventClient mEventClient = new EventClient();

    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId, String identityPoolId) {
        MobileAnalyticsManager manager = sInstances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager();
            sInstances.put(appId, manager);
        }
        return manager;
    }

    public SessionClient getSessionClient() {
        return mSessionClient;
    }

    public EventClient getEventClient() {
        return mEventClient;
    }
}
