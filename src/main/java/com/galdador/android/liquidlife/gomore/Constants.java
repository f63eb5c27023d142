package com.galdador.android.liquidlife.gomore;

import android.content.Context;

/**
 * The Gomore web service. Its host is the system property "gomore.server", when set.
 */
public class Constants {
    public static final String WEBSERVICE_HOST = "https://api.gomore.example";
    public static final String PLATFORM = "android";

    public static String getWebServiceURL(Context context, String path) {
        return System.getProperty("gomore.server", WEBSERVICE_HOST) + path;
    }

    public static String getPlatform(Context context) {
        return PLATFORM;
    }
}
