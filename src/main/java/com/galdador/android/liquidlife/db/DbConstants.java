/*
 * Builds content URIs for the app's database content provider from the content scheme, a fixed
 * provider authority and a table name used as the path.
 */
package com.galdador.android.liquidlife.db;

import android.net.Uri;

public class DbConstants {
    public static final String EMPTY_STRING = "";
    
    private static final String SCHEME = "content";
    private static final String DBAUTHORITY = "com.galdador.bumper.db.DbContentProvider";

    /**
     * A new Uri is built on each call, with the whole table string as its path.
     */
    public static Uri getDbUri(String table) {
        Uri.Builder uriBuilder = new Uri.Builder().scheme(SCHEME)
                .authority(DBAUTHORITY).path(table);
        return uriBuilder.build();
    }
}
