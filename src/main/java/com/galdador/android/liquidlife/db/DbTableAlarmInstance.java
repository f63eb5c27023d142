package com.galdador.android.liquidlife.db;

import android.net.Uri;

/**
 * The provider's table of alarm instances.
 */
public class DbTableAlarmInstance {
    public static final Uri CONTENT_URI = Uri.parse("content://" + BLEDBConstants.AUTHORITY + "/instances");
}
