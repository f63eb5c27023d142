package com.galdador.android.liquidlife.util;

import android.content.Context;

public class Config {
    public static final String SERVER_HOST = "https://api.wellness-app.example/halo/api";
    public static final String SERVER_HOST_DEBUG = "https://staging.wellness-app.example/halo/api";

    // Web service obtaining api
    public static final String WEBSERVICE_PROFILE = "/me/profile";
    public static final String WEBSERVICE_WORKOUT = "/me/workout";
    public static final String WEBSERVICE_CURRENT = "/me/current";
    public static final String WEBSERVICE_GOAL = "/v2/me/goal";
    public static final String WEBSERVICE_RECORDS = "/v2/me/records";
    public static final String WEBSERVICE_DEVICE_SETTINGS = "/v2/me/device/settings";
    public static final String WEBSERVICE_LOG_REPORT = "/v2/me/log";
    public static final String WEBSERVICE_FCM_TOKEN = "/v2/me/token";

    public static final String getServerHost(Context context) {
        // Only a stored value of exactly 1 selects the staging host. A missing value or any other
        // value uses production.
        // The system properties "liquidlife.server" and "liquidlife.server.debug" point a run at
        // another host.
        int debug = SharedPrefHelper.getInt(context, SharedPrefHelper.KEY_DEBUG, 0);
        return (debug == 1) ? System.getProperty("liquidlife.server.debug", SERVER_HOST_DEBUG)
                : System.getProperty("liquidlife.server", SERVER_HOST);
    }

    public static final String getWebServiceURL(Context context, String service) {
        // The host has no trailing slash, so service paths must start with "/". For example,
        // WEBSERVICE_GOAL gives host + "/v2/me/goal".
        return getServerHost(context) + service;
    }
}
