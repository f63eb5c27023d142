/*
 * Holds the 128-bit UUID strings of the device's custom GATT services and their characteristics,
 * grouped so that each service constant is followed by its characteristics, plus the standard
 * Client Characteristic Configuration descriptor. UUIDTable maps each service and characteristic
 * UUID back to its constant name, and the write and notification runnables print that name in
 * their logs.
 */
package com.galdador.android.liquidlife.ble;

import java.util.HashMap;

public class BleUUID {
    public static final String APPDATA_SERVICE                   = "00001830-7223-11e5-aeb0-0002a5d5c51b";
    public static final String APPDATA_CONTROL_POINT             = "00002b00-7223-11e5-aeb0-0002a5d5c51b";
    public static final String APPDATA_NOTIFICATION              = "00002b01-7223-11e5-aeb0-0002a5d5c51b";

    public static final String HEALTH_SERVICE                    = "00001831-7223-11e5-aeb0-0002a5d5c51b";
    public static final String HEALTH_CONTROL_POINT              = "00002b05-7223-11e5-aeb0-0002a5d5c51b";
    public static final String HEALTH_DATA_NOTIFICATION          = "00002b06-7223-11e5-aeb0-0002a5d5c51b";
    public static final String HEALTH_BATCH_NOTIFICATION         = "00002b07-7223-11e5-aeb0-0002a5d5c51b";

    public static final String SYSTEM_SERVICE                    = "00001832-7223-11e5-aeb0-0002a5d5c51b";

    public static final String SYSTEM_CONTROL_POINT              = "00002b10-7223-11e5-aeb0-0002a5d5c51b";
    public static final String SYSTEM_NOTIFICATION               = "00002b11-7223-11e5-aeb0-0002a5d5c51b";

    public static final String NOTIFICATION_SERVICE              = "00001833-7223-11e5-aeb0-0002a5d5c51b";
    public static final String NOTIFICATION_SOURCE               = "00002b15-7223-11e5-aeb0-0002a5d5c51b";
    public static final String NOTIFICATION_CONTROL_POINT        = "00002b16-7223-11e5-aeb0-0002a5d5c51b";
    public static final String NOTIFICATION_DATA                 = "00002b17-7223-11e5-aeb0-0002a5d5c51b";

    /**
     * Standard Bluetooth descriptor UUID; SetNotificationRunnable writes this descriptor to switch
     * notifications on or off. It is the only constant left out of UUIDTable.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG      = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Keys must stay lowercase, because lookups use UUID.toString(), which yields lowercase hex;
     * an unknown UUID returns null and appears in logs as "null".
     */
    public static final HashMap<String, String> UUIDTable;
    static {
        UUIDTable = new HashMap<String,String>();
        UUIDTable.put(APPDATA_SERVICE,                   "APPDATA_SERVICE");
        UUIDTable.put(APPDATA_CONTROL_POINT,             "APPDATA_CONTROL_POINT");
        UUIDTable.put(APPDATA_NOTIFICATION,              "APPDATA_NOTIFICATION");

        UUIDTable.put(HEALTH_SERVICE,                    "HEALTH_SERVICE");
        UUIDTable.put(HEALTH_CONTROL_POINT,              "HEALTH_CONTROL_POINT");
        UUIDTable.put(HEALTH_DATA_NOTIFICATION,          "HEALTH_DATA_NOTIFICATION");
        UUIDTable.put(HEALTH_BATCH_NOTIFICATION,         "HEALTH_BATCH_NOTIFICATION");

        UUIDTable.put(SYSTEM_SERVICE,                    "SYSTEM_SERVICE");
        UUIDTable.put(SYSTEM_CONTROL_POINT,              "SYSTEM_CONTROL_POINT");
        UUIDTable.put(SYSTEM_NOTIFICATION,               "SYSTEM_NOTIFICATION");

        UUIDTable.put(NOTIFICATION_SERVICE,              "NOTIFICATION_SERVICE");
        UUIDTable.put(NOTIFICATION_SOURCE,               "NOTIFICATION_SOURCE");
        UUIDTable.put(NOTIFICATION_CONTROL_POINT,        "NOTIFICATION_CONTROL_POINT");
        UUIDTable.put(NOTIFICATION_DATA,                 "NOTIFICATION_DATA");
    }
}
