/*
 * Holds the shared vocabulary of the BLE layer as static fields. These are action strings, bundle
 * and event key names, and numeric state, status and error codes. They also cover timeout values,
 * protocol ids for app data, health data, system commands and notifications, and bit flags for
 * batch data. The class has no methods; besides creating its map and arrays, the only runtime work
 * is the static initializer that fills ATTRIBUTEID_HASH once, at class initialization. Most fields
 * are static final primitives or strings, so the compiler copies their values into every class
 * that reads them, and changing one means recompiling those readers. A few fields are not final
 * and can be reassigned by any code at runtime.
 */
package com.galdador.android.liquidlife.ble;

import java.util.HashMap;

public class BleConstants {

    /**
     * Each action is an opaque string whose full text, prefix included, is its identity. The
     * values in this class use three different prefixes, and an equals comparison only matches the
     * exact text, so a prefix can't be normalised without changing every place that compares
     * against it.
     */
    public static final String ACTION_GATT_CONNECTED = "com.galdador.bumper.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.galdador.bumper.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_CONNECTING = "com.galdador.bumper.bluetooth.le.ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.galdador.bumper.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_ONCHARACTERISTICREAD = "com.galdador.bumper.bluetooth.le.ACTION_GATT_ONCHARACTERISTICREAD";
    public static final String ACTION_GATT_ONCHARACTERISTICWRITE = "com.galdador.bumper.bluetooth.le.ACTION_GATT_ONCHARACTERISTICWRITE";
    public static final String ACTION_GATT_ONDESCRIPTOTWRITE = "com.galdador.bumper.bluetooth.le.ACTION_GATT_ONDESCRIPTOTWRITE";
    public static final String ACTION_DATA_AVAILABLE = "com.galdador.bumper.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_ALARM_WRITE_SUCCESS = "com.galdador.bumper.ACTION_ALARM_WRITE_SUCCESS";
    public static final String ACTION_ALARM_WRITE_FAIL = "com.galdador.bumper.ACTION_ALARM_WRITE_FAIL";
    public static final String ACTION_WRITE_REQUEST = "com.galdador.bumper.bluetooth.le.ACTION_WRITE_REQUEST";
    public static final String ACTION_BT_CLOSING = "com.galdador.bumper.bluetooth.le.ACTION_BT_CLOSING";
    public static final String ACTION_BT_CLOSED = "com.galdador.bumper.bluetooth.le.ACTION_BT_CLOSED";
    public static final String ACTION_SCAN_NOFOUND = "com.galdador.bumper.bluetooth.le.ACTION_SCAN_NOFOUND";
    public static final String ACTION_ADD_SERVICE = "com.galdador.bumper.bluetooth.le.ACTION_ADD_SERVICE";
    public static final String ACTION_BT_CLOSED_MANUALLY = "com.galdador.bumper.bluetooth.le.ACTION_BT_CLOSED_MANUALLY";

    /**
     * Pairing, setup, reset and emergency actions; the short com.galdador.bumper prefix here sits
     * beside the longer bluetooth.le prefix of the unpaired action, so keep each value as written.
     */
    public static final String ACTION_BLE_UNPAIRED = "com.galdador.bumper.bluetooth.le.ACTION_BLE_UNPAIRED";
    public static final String ACTION_BUMPER_SETUP_COMPLETE = "com.galdador.bumper.ACTION_BUMPER_SETUP_COMPLETE";
    public static final String ACTION_INITIALSETTING_COMPLETE = "com.galdador.bumper.ACTION_INITIALSETTING_COMPLETE";
    public static final String ACTION_BUMPER_SETUP_FAIL = "com.galdador.bumper.ACTION_BUMPER_SETUP_FAIL";
    public static final String ACTION_FORGETDEVICE_COMPLETE = "com.galdador.bumper.ACTION_FORGETDEVICE_COMPLETE";
    public static final String ACTION_BUMPER_RESET_SYNC = "com.galdador.bumper.ACTION_BUMPER_RESET_SYNC";
    public static final String ACTION_FIND_MY_PHONE = "com.galdador.bumper.ACTION_FIND_MY_PHONE";

    public static final String ACTION_EMERGENCY_SMS = "com.galdador.bumper.ACTION_EMERGENCY_SMS";
    public static final String ACTION_EMERGENCY_CALL = "com.galdador.bumper.ACTION_EMERGENCY_CALL";
    public static final String ACTION_BATCHDATA_COMPLETE = "com.galdador.bumper.ACTION_BATCHDATA_COMPLETE";
    public static final String ACTION_PAIRING_STAGE = "com.galdador.bumper.ACTION_PAIRING_STAGE";
    public static final String ACTION_FOTA_BT_CLOSED = "com.galdador.bumper.bluetooth.le.ACTION_FOTA_BT_CLOSED";
    public static final String ACTION_DFU_SETUP_COMPLETE = "com.galdador.bumper.ACTION_DFU_SETUP_COMPLETE";
    public static final String ACTION_REPAIR_LEAPWARE = "com.galdador.android.liquidlife.ble.ACTION_REPAIR_LEAPWARE";

    /**
     * Per-service change actions, one per BLE service kind, all under the
     * com.galdador.android.liquidlife.ble prefix, while the bug report actions below return to the
     * bumper prefixes.
     */
    public static final String ACTION_FOTA = "com.galdador.android.liquidlife.ble.FOTA_CHANGE";
    public static final String ACTION_BLE_SYSTEMSERVICE_CHANGE = "com.galdador.android.liquidlife.ble.SYSTEMSERVICE_CHANGE";
    public static final String ACTION_BLE_APPDATASERVICE_CHANGE = "com.galdador.android.liquidlife.ble.APPDATASERVICE_CHANGE";
    public static final String ACTION_BLE_HEALTHBATCHSERVICE_CHANGE = "com.galdador.android.liquidlife.ble.HEALTHBATCHSERVICE_CHANGE";
    public static final String ACTION_BLE_HEALTHDATASERVICE_CHANGE = "com.galdador.android.liquidlife.ble.HEALTHDATASERVICE_CHANGE";
    public static final String ACTION_BLE_HEALTHCURRENT_CHANGE = "com.galdador.android.liquidlife.ble.HEALTHCURRENT_CHANGE";
    public static final String ACTION_BUGREPORT_COMPLETE = "com.galdador.bumper.ACTION_BUGREPORT_COMPLETE";
    public static final String ACTION_BLESERVICE_BUGREPORT = "com.galdador.bumper.ble.ACTION_BLESERVICE_BUGREPORT";

    public static final String ACTION_BLESERVICE_LANGUAGECHANGE = "com.galdador.bumper.ble.ACTION_BLESERVICE_LANGUAGECHANGE";
    public static final String ACTION_BLESERVICE_TIMECHANGE = "com.galdador.bumper.ble.ACTION_BLESERVICE_TIMECHANGE";
    public static final String ACTION_BLE_DATECHANGE = "com.galdador.android.liquidlife.ble.DATECHANGE";


    /**
     * Notification write and remove actions use a lower-case dotted suffix rather than an
     * upper-case ACTION_ token, so they can't be built from the field name.
     */
    public static final String ACTION_NOTIFICATION_WRITE = "com.galdador.android.liquidlife.ble.notifications.write";
    public static final String ACTION_NOTIFICATION_REMOVE = "com.galdador.android.liquidlife.ble.notifications.remove";


    public static final String ACTION_BASEACTIVITY_FINISHACTIVITY = "com.galdador.bumper.ACTION_BASEACTIVITY_FINISHACTIVITY";

    /**
     * Connection states are numbered 0 to 3 in the order disconnected, connecting, connected,
     * service discovered. A test such as state >= STATE_CONNECTED therefore covers both connected
     * (2) and discovered (3), and excludes the two negative states below.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_SERVICE_DISCOVERED = 3;
    public static final int STATE_UNPAIRED = -1;
    /**
     * Same value, -99, as STATUS_ERROR, so a bare -99 doesn't tell which of the two code sets it
     * came from.
     */
    public static final int STATE_ERROR = -99;

    /**
     * Timeout and delay values are plain ints with no unit stated in this class; most are in the
     * thousands, so check how a caller schedules a value before changing it.
     */
    public static final int CLOSED_NOTIFY_TIMEOUT = 5000;
    public static final int RESET_TIMEOUT = 10000;
    public static final int CHARCS_WRITE_TIMEOUT = 10000;
    public static final int CHARCS_READ_TIMEOUT = 10000;
    public static final int DFU_TIMEOUT = 30000;
    public static final int SCAN_PERIOD = 20000;
    public static final int BONDING_TIMEOUT = 1000;
    public static final int BONDING_ASUS_ZENPHONE2_TIMEOUT = 5000;
    public static final int THREAD_SLEEP_TIMEOUT = 3000;
    public static final int LOGREPORT_TIMEOUT = 60000;
    /**
     * These two, like BEFORE_FOTA_DFU_TIMEOUT (240), sit at a far smaller scale than the thousands
     * around them, so they are unlikely to share the unit of their neighbours; confirm the
     * caller's unit before editing.
     */
    public static final int DETECT_CONNECTTION_STATE_TIMEOUT = 90;
    public static final int DETECT_CONNECTTION_STATE_DESTROY_TIMEOUT = 5;
    public static final int BONDING_LOCK_TIMEOUT = 15000;
    public static final int BIND_SERVER_TIMEOUT = 1000;
    public static final int BLE_GATTINIT_TIMEOUT = 200;
    public static final int BLE_GATTSERVER_TIMEOUT = 10000;
    public static final int BLE_TIMEZONE_TIMEOUT = 20000;
    public static final int START_FOTA_TIMEOUT = 1000;
    public static final int BATTERY_PAIRING_TIMEOUT = 15000;
    public static final int BEFORE_FOTA_DFU_TIMEOUT = 240;
    public static final int WHITELIST_GETREAL_DALAYTIME = 1000;
    public static final int APPLICATION_ONPAUSE_DALAYTIME = 2000;

    public static final int BLE_GATT_CLOSE_DELAYTIME = 200;
    /**
     * Key and event names for scan results and connection and adapter state callbacks; a reader
     * has to use the same literal to fetch the value, so renaming a value here breaks any consumer
     * that hardcodes the old text.
     */
    public static final String SCAN_ADDRESS_NAME = "address";
    public static final String SCAN_DEVICENAME_NAME = "name";
    public static final String SCAN_RSSI_NAME = "rssi";
    public static final String SCAN_SCAN_EVENTNAME = "onLeScan";
    public static final String SCAN_STOPSCAN_EVENTNAME = "onStopScan";
    public static final String CONNECTION_EVENTNAME = "onConnectionStateChange";
    public static final String CONNECTION_STATE_NAME = "connected";
    public static final String CONNECTION_MESSAGE_NAME = "msg";
    public static final String BTSTATECHANGE_EVENTNAME = "onBTStateChange";
    public static final String BTSTATECHANGE_STATE_NAME = "state";
    public static final String BTSTATECHANGE_STATEVALUE_NAME = "state_value";
    /**
     * Adapter availability results: 0 means usable and 1 to 3 each name a different reason it is
     * not, so a caller can treat any nonzero value as not ready.
     */
    public static final int BT_OK = 0;
    public static final int BT_NOTSUPPORT = 1;
    public static final int BT_UNABLE_OBTAIN_ADAPTER = 2;
    public static final int BT_DISABLE = 3;
    /**
     * The reference is final but the map itself is a mutable HashMap, so any code can add or
     * remove entries; the static block at the end of the class puts its three starting entries.
     */
    public static final HashMap<Byte, Integer> ATTRIBUTEID_HASH = new HashMap<>();
    /**
     * App data error codes run 0 to 4 with 0 as success, so a nonzero code signals any of the four
     * failures.
     */
    public static final int APPDATA_ERRORCODE_SUCCESS = 0;
    public static final int APPDATA_ERRORCODE_FAIL = 1;
    public static final int APPDATA_ERRORCODE_INVALID_FORMAT = 2;
    public static final int APPDATA_ERRORCODE_INVALID_ID = 3;
    public static final int APPDATA_ERRORCODE_INVALID_OP = 4;
    /**
     * Bundle keys for operation callbacks; EXTRA_DATA_CALLBACK_TYPE carries one of the
     * BLE_OPERATION_CALLBACK values 0 (read), 1 (write) or 2 (descriptor).
     */
    public static final String EXTRA_DATA_UUID = "callback_uuid";
    public static final String EXTRA_DATA_VALUE = "callback_value";
    public static final String EXTRA_DATA_STATUS = "callback_status";
    public static final String EXTRA_DATA_CALLBACK_TYPE = "callback_type";
    public static final String BLE_OPERATION_CALLBACK_EVENTNAME = "onBLEOperationCallback";
    public static final int BLE_OPERATION_CALLBACK_READ = 0;
    public static final int BLE_OPERATION_CALLBACK_WRITE = 1;
    public static final int BLE_OPERATION_CALLBACK_DESCRIPTOR = 2;
    public static final int REPAIR_COUNT = 0;
    /**
     * Four 128-bit UUID strings that are identical except for the last digit of the first group
     * (1830 to 1833). The array reference is final but its elements can still be overwritten, and
     * comparisons against it are plain string matches, so letter case matters.
     */
    public static final String[] ALLSUPPORTBLESERVICELIST = {"00001830-7223-11e5-aeb0-0002a5d5c51b", "00001831-7223-11e5-aeb0-0002a5d5c51b", "00001832-7223-11e5-aeb0-0002a5d5c51b", "00001833-7223-11e5-aeb0-0002a5d5c51b"};
    /**
     * These three event strings and MAX_SIZE below are not final, so any code can reassign them.
     * They are also not compile-time constants, so they can't be used as switch case labels.
     */
    public static String BONDCHANGE_EVENTNAME = "onBondingChange";
    public static String BONDCHANGE_STATE_NAME = "state";
    public static String BONDCHANGE_PRESTATE_NAME = "pre_state";
    public static final String EXTRA_DATA_PAIREDDEVICE_STATE = "pairdevice_state";
    public static int MAX_SIZE = 2;
    public static final String PAIREDDEVICE_EVENTNAME = "onPairedDevice";
    public static final String FORGETDEVICE_EVENTNAME = "onForgetDevice";
    public static final String STATUS_FOTA = "status_fota";
    /**
     * A static final boolean is a compile-time constant, so branches guarded by it in other
     * classes are fixed when those classes are compiled; flipping it needs a rebuild of every
     * reader.
     */
    public static final boolean BLE_DEBUG_MODE = true;
    /**
     * Operation status codes run 0 to 7 with 0 as success and -99 as a catch-all error; values 5
     * to 7 each name which GATT level (service, characteristic, descriptor) was missing.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_OPFAIL = 1;
    public static final int STATUS_NOTINITIAL = 2;
    public static final int STATUS_DEVICE_NOT_FOUND = 3;
    public static final int STATUS_PREVIOUE_WORKING = 4;
    public static final int STATUS_SERVICE_NOT_FOUND = 5;
    public static final int STATUS_CHAR_NOT_FOUND = 6;
    public static final int STATUS_DESCRIPTOR_NOT_FOUND = 7;
    public static final int STATUS_ERROR = -99;

    /**
     * Byte values for switching health data reporting off (0) or on (1).
     */
    public static final byte HEALTHDATA_CONFIGURATION_DISABLE = 0;
    public static final byte HEALTHDATA_CONFIGURATION_ENABLE = 1;


    /**
     * Gender is encoded as 0 for female here and 1 for male further down, in APPDATA_GENDER_MALE.
     */
    public static final int APPDATA_GENDER_FEMALE = 0;
    /**
     * Has the same value, 2, as BATCH_DATA_FLAG_CALORIE below, so the two are interchangeable in
     * any comparison.
     */
    public static final int BATCH_DATA_FLAG_CALORIE_FROM_DEVICE = 2;

    /**
     * Each batch flag is a distinct power of two, from 1 up to 16384, so flags can be OR'd into
     * one mask and tested with AND. For example, STEP | HEART_RATE = 1 | 16 = 17, and 17 & 16 != 0
     * reports that heart rate is present.
     */
    public static final int BATCH_DATA_FLAG_STEP = 1;
    public static final int BATCH_DATA_FLAG_CALORIE = 2;
    public static final int BATCH_DATA_TYPE_ACTIVITY = 4;
    public static final int BATCH_DATA_TYPE_DISTANCE = 8;
    public static final int BATCH_DATA_FLAG_HEART_RATE = 16;
    public static final int BATCH_DATA_FLAG_STRESS = 32;
    public static final int BATCH_DATA_FLAG_USER_ACTIVITY = 64;
    public static final int BATCH_DATA_FLAG_FAT_BURNING = 128;
    public static final int BATCH_DATA_FLAG_UV = 256;
    public static final int BATCH_DATA_FLAG_WATER = 512;
    public static final int BATCH_DATA_FLAG_FOOD = 1024;
    public static final int BATCH_DATA_FLAG_PILL = 2048;
    public static final int BATCH_DATA_FLAG_WEIGHT = 4096;
    public static final int BATCH_DATA_FLAG_RUNNING = 8192;
    public static final int BATCH_DATA_FLAG_CYCLING = 16384;
    /**
     * Negative sentinel outside the flag set; it isn't in BATCH_FLAG_ARRAY, so code that loops
     * over that array never meets it.
     */
    public static final int BATCH_DATA_FLAG_NOT_SPECIFY = -999;

    /**
     * Lists the fifteen positive flags in ascending bit order, from 1 to 16384. The array
     * reference is final but its slots are writable, and adding a new flag means adding it here
     * too for any loop over this array to see it.
     */
    public static final int[] BATCH_FLAG_ARRAY = {BATCH_DATA_FLAG_STEP, BATCH_DATA_FLAG_CALORIE, BATCH_DATA_TYPE_ACTIVITY, BATCH_DATA_TYPE_DISTANCE,
        BATCH_DATA_FLAG_HEART_RATE, BATCH_DATA_FLAG_STRESS, BATCH_DATA_FLAG_USER_ACTIVITY,
        BATCH_DATA_FLAG_FAT_BURNING, BATCH_DATA_FLAG_UV, BATCH_DATA_FLAG_WATER, BATCH_DATA_FLAG_FOOD,
        BATCH_DATA_FLAG_PILL, BATCH_DATA_FLAG_WEIGHT, BATCH_DATA_FLAG_RUNNING, BATCH_DATA_FLAG_CYCLING
    };
    /**
     * Aliases whose values equal the base flags, so STEP_FROM_DEVICE == STEP (1), ACTIVITY (4) and
     * DISTANCE (8); code can't tell the alias from the base by value.
     */
    public static final int BATCH_DATA_FLAG_STEP_FROM_DEVICE = BATCH_DATA_FLAG_STEP;
    public static final int BATCH_DATA_TYPE_ACTIVITY_FROM_DEVICE = BATCH_DATA_TYPE_ACTIVITY;
    public static final int BATCH_DATA_TYPE_DISTANCE_FROM_DEVICE = BATCH_DATA_TYPE_DISTANCE;
    /**
     * The device-side types from -10 to -20 are negative so they never equal a positive flag, but
     * they aren't mask bits. For example, -11 in two's complement has bit 0 set, so (1 & -11) ==
     * 1, and testing a mask with & against one of these wrongly matches STEP; compare them with ==
     * only.
     */
    public static final int BATCH_DATA_TYPE_RUNNING_DISTANCE_FROM_DEVICE = -11;
    public static final int BATCH_DATA_TYPE_RUNNING_ACTIVITY_FROM_DEVICE = -12;
    public static final int BATCH_DATA_TYPE_RUNNING_CALORIE_FROM_DEVICE = -13;
    public static final int BATCH_DATA_TYPE_RUNNING_FATBUTNED_FROM_DEVICE = -14;
    public static final int BATCH_DATA_TYPE_EYESTRAIN_FROM_DEVICE = -10;
    /**
     * Deprecated makes the compiler warn on every use, but the value -15 stays taken, so reusing
     * -15 for another type would still clash with old data using it.
     */
    @Deprecated
    public static final int BATCH_DATA_TYPE_CYCLING_DISTANCE_FROM_DEVICE = -15;
    public static final int BATCH_DATA_TYPE_CYCLING_ACTIVITY_FROM_DEVICE = -16;
    public static final int BATCH_DATA_TYPE_CYCLING_CALORIE_FROM_DEVICE = -17;
    public static final int BATCH_DATA_TYPE_CYCLING_FATBUTNED_FROM_DEVICE = -18;
    public static final int BATCH_DATA_TYPE_RESTING_HEARTRATE_FROM_DEVICE = -19;
    public static final int BATCH_DATA_TYPE_STAMINA_LEVEL_FROM_DEVICE = -20;

    /**
     * Shared type code where 0 stands for set or remove and 1 for get or add, so the meaning
     * depends on which operation the surrounding message carries.
     */
    public static final int BLE_APPDATA_TYPE_SET_REMOVE = 0;
    public static final int BLE_APPDATA_TYPE_GET_ADD = 1;


    public static final int APPDATA_GENDER_MALE = 1;

    /**
     * App data units use 0 for imperial and 1 for metric, the opposite of the byte fields
     * UNIT_METRIC and UNIT_IMPERIAL further down.
     */
    public static final int APPDATA_UNIT_IMPERIAL = 0;
    public static final int APPDATA_UNIT_METRIC = 1;

    public static final int TIME_FORMAT_12HOUR = 0;
    public static final int TIME_FORMAT_24HOUR = 1;

    public static final int APPDATA_DISABLE = 0;
    public static final int APPDATA_ENABLE = 1;

    public static final int APPDATA_REMINDER_TYPE_WATER = 0;
    public static final int APPDATA_REMINDER_TYPE_WEIGHT = 1;
    public static final int APPDATA_REMINDER_TYPE_MEDICINE = 2;

    /**
     * These bytes number units the other way round from APPDATA_UNIT_*: here metric is 0 and
     * imperial 1. Passing one set's value where the other is read swaps the unit, and both fields
     * are non-final, so they can be reassigned at runtime.
     */
    public static byte UNIT_METRIC = 0;
    public static byte UNIT_IMPERIAL = 1;

    /**
     * Non-final and starting at 0, so its value at any moment depends on whatever code last
     * assigned it.
     */
    public static int BATCH_BUFFER_SIZE = 0;
    public static final String BLE_HEALTHDATA_CHANGE_EVENTNAME = "onHealthDataServiceChange";
    public static final String BLE_SYSTEM_CHANGE_EVENTNAME = "onSystemServiceChange";
    public static final String BLE_HEALTHCURRENT_CHANGE_EVENTNAME = "onHealthCurrentChange";
    public static final String BLE_APPDATA_CHANGE_EVENTNAME = "onAppdataServiceChange";

    /**
     * Index values 0 to 4 naming which service a notification came from; they are ints, while the
     * APPDATA operation codes below are bytes.
     */
    public static final int BLESERVICE_NOTIFICATION_SYSTEM = 0;
    public static final int BLESERVICE_NOTIFICATION_APPDATA = 1;
    public static final int BLESERVICE_NOTIFICATION_HEALTHDATA = 2;
    public static final int BLESERVICE_NOTIFICATION_HEALTHBATCH = 3;

    public static final int BLESERVICE_NOTIFICATION_NOTIFICATION = 4;


    /**
     * App data operation bytes 0 to 3: setting, getting, add, remove.
     */
    public static final byte APPDATA_OPERATION_SETTING = 0;
    public static final byte APPDATA_OPERATION_GETTING = 1;
    public static final byte APPDATA_OPERATION_ADD = 2;
    public static final byte APPDATA_OPERATION_REMOVE = 3;

    /**
     * System command ids group by their high hex digit: 4096 is 0x1000, 8192 is 0x2000, 12288 is
     * 0x3000 and 16384 is 0x4000. Each block's ids count up from its base, for example the GET
     * block from 0x4000 to 0x400A.
     */
    public static final int SYSTEM_COMMAND_START_VIBRATOR_TESTING = 8192;
    public static final int SYSTEM_COMMAND_START_RUNIN_TESTING = 8193;
    public static final int SYSTEM_COMMAND_GET_BATTERY_LEVEL = 16384;
    public static final int SYSTEM_COMMAND_GET_BATTERY_STATUS = 16385;
    public static final int SYSTEM_COMMAND_GET_MANUFACTURE = 16386;
    public static final int SYSTEM_COMMAND_GET_MODELNUMBER = 16387;
    public static final int SYSTEM_COMMAND_GET_SERIALNUMBER_HIGH = 16388;
    public static final int SYSTEM_COMMAND_GET_SERIALNUMBER_LOW = 16389;
    public static final int SYSTEM_COMMAND_GET_HARDWARE = 16390;
    public static final int SYSTEM_COMMAND_GET_FIREWARE = 16391;
    public static final int SYSTEM_COMMAND_GET_SOFTWARE = 16392;
    public static final int SYSTEM_COMMAND_GET_BOOTLOADER = 16393;
    public static final int SYSTEM_COMMAND_GET_LOGREPORT = 16394;
    public static final int SYSTEM_COMMAND_TRIGGER_SELFTESTING = 4096;
    public static final int SYSTEM_COMMAND_TRIGGER_RESCUE_CALL = 4097;
    public static final int SYSTEM_COMMAND_TRIGGER_RESCUE_SMS = 4098;
    public static final int SYSTEM_COMMAND_TRIGGER_FINDPHONE = 4099;
    public static final int SYSTEM_COMMAND_ENABLE_FAKE_TOTALSTEPS = 4100;
    public static final int SYSTEM_COMMAND_DISABLE_FAKE_TOTALSTEPS = 4101;
    public static final int SYSTEM_COMMAND_GENERATE_FAKE_BATCHDATA = 4102;
    public static final int SYSTEM_COMMAND_SETUP_START = 12288;
    public static final int SYSTEM_COMMAND_SETUP_END = 12289;
    public static final int SYSTEM_COMMAND_SETUP_FAIL = 12290;
    public static final int SYSTEM_COMMAND_TRIGGER_DELETE_ALLALARM = 12291;
    public static final int SYSTEM_COMMAND_TRIGGER_DEMOMODE = 12292;
    /**
     * REBOOT (12295) is declared before SHIPPINGMODE (12293) and FACTORY_RESET (12294), so source
     * order isn't numeric order; 12296 and 12297 are not used by any command here.
     */
    public static final int SYSTEM_COMMAND_TRIGGER_REBOOT = 12295;
    public static final int SYSTEM_COMMAND_TRIGGER_SHIPPINGMODE = 12293;
    public static final int SYSTEM_COMMAND_TRIGGER_FACTORY_RESET = 12294;
    public static final int SYSTEM_COMMAND_START_TO_DFU = 12298;
    public static final int SYSTEM_COMMAND_STOP_TO_DFU = 12299;
    public static final int SYSTEM_COMMAND_START_RESTING_HR_MEASURING = 12300;
    public static final int SYSTEM_COMMAND_STOP_RESTING_HR_MEASURING = 12301;
    /**
     * Event ids reuse the 0x1000 range of the trigger commands, so 4096 is both
     * SYSTEM_EVENT_SELFTEST_PASS and SYSTEM_COMMAND_TRIGGER_SELFTESTING. Only the direction or
     * context of a message tells a command from an event.
     */
    public static final int SYSTEM_EVENT_SELFTEST_PASS = 4096;
    public static final int SYSTEM_EVENT_SELFTEST_FAIL = 4097;
    public static final int SYSTEM_EVENT_ALARM_TRIGGER = 4098;
    public static final int SYSTEM_EVENT_RESCUE_CALL = 4099;
    public static final int SYSTEM_EVENT_RESCUE_SMS = 4100;
    public static final int SYSTEM_EVENT_FINDPHONE = 4101;
    public static final int SYSTEM_EVENT_FAKEDATA_GENERATED = 4102;
    public static final int SYSTEM_EVENT_BUGREPORT_REQUEST = 4103;
    public static final int SYSTEM_EVENT_READY_DFU = 4104;
    public static final int SYSTEM_EVENT_SYNE_REQUEST = 4105;
    public static final int SYSTEM_EVENT_SYNE_END = 4106;
    public static final int SYSTEM_EVENT_FACTORY_RESET = 4107;
    public static final int SYSTEM_EVENT_FORGET_DEVICE = 4108;
    public static final int SYSTEM_EVENT_SETUP_COMPLETE = 4109;
    public static final int SYSTEM_EVENT_SETUP_FAIL = 4110;
    public static final int SYSTEM_EVENT_SPORTMODE_RUNNING = 4111;
    public static final int SYSTEM_EVENT_SPORTMODE_CYCLING = 4112;
    public static final int SYSTEM_EVENT_SETUP_ALREADY = 4113;
    /**
     * Events run consecutively from 4096 to 4113, then jump to 4124 and 4125, which are declared
     * in reverse order; 4114 to 4123 are unassigned in this class.
     */
    public static final int SYSTEM_EVENT_BP_RESULT = 4125;
    public static final int SYSTEM_EVENT_QUESTIONNAIRE = 4124;

    public static final String BLE_SYSTEM_RUNNING_MODE = "sportmodeRunning";
    public static final String BLE_SYSTEM_CYCLING_MODE = "sportmodeCycling";
    public static final String DB_DEVICEINFO_EVENTNAME = "getDeviceInfo";
    public static final String DB_HEALTHDATA_EVENTNAME = "getHealthData";
    /**
     * Bundle key names; each string is a map key, so renaming a value silently breaks any code
     * that reads it under the old text.
     */
    public static final String EXTRA_DATA_HEALTHDATA_HEALTHID = "healthdata_healthID";
    public static final String EXTRA_DATA_HEALTHDATA_VALUE = "healthdata_value";
    public static final String EXTRA_DATA_HEALTHDATA_CURRENT = "healthdata_current";
    public static final String EXTRA_DATA_SYSTEM_COMMANDID = "system_commandID";
    public static final String EXTRA_DATA_SYSTEM_VALUE = "system_value";
    public static final String EXTRA_DATA_APPDATA_APPID = "appdata_appID";
    public static final String EXTRA_DATA_APPDATA_VALUE = "appdata_value";
    public static final String EXTRA_DATA_APPDATA_ERRORCODE = "appdata_errorcode";
    public static final String EXTRA_DATA_APPDATA_TYPE = "appdata_type";
    public static final String EXTRA_DATA_HEALTHBATCH_STOPPED = "healthBatch_stopped";


    public static final String EXTRA_DATA_DB_HEALTHDATA = "db_healthdata";
    public static final String EXTRA_DATA_DB_DEVICEINFO = "db_deviceinfo";


    /**
     * Health data ids are bytes numbered 0 to 8 with no gaps.
     */
    public static final byte HEALTHDATA_ID_STEPS = 0;
    public static final byte HEALTHDATA_ID_CALORIE = 1;
    public static final byte HEALTHDATA_ID_ACTIVITYTIME = 2;
    public static final byte HEALTHDATA_ID_DISTANCE = 3;
    public static final byte HEALTHDATA_ID_RAWDATA_STEP = 4;
    public static final byte HEALTHDATA_ID_RAWDATA_HEARTRATE = 5;
    public static final byte HEALTHDATA_ID_HEARTRATE_MEASUREMENT = 6;
    public static final byte HEALTHDATA_ID_BLOOD_PRESSURE = 7;
    public static final byte HEALTHDATA_ID_UV = 8;

    /**
     * App data ids are bytes numbered 0 to 26 without gaps, then TIME_FORMAT jumps to 28; 27 has
     * no name in this class.
     */
    public static final byte APPDATA_ID_UTC = 0;
    public static final byte APPDATA_ID_TIMEZONE = 1;
    public static final byte APPDATA_ID_ALARM = 2;
    public static final byte APPDATA_ID_AGE = 3;
    public static final byte APPDATA_ID_GENDER = 4;
    public static final byte APPDATA_ID_HEIGHT = 5;
    public static final byte APPDATA_ID_WEIGHT = 6;
    public static final byte APPDATA_ID_SOFTID = 7;
    public static final byte APPDATA_ID_UNIT = 8;
    public static final byte APPDATA_ID_DAILYGOAL_STEPS = 9;
    public static final byte APPDATA_ID_DAILYGOAL_CALORIES = 10;
    public static final byte APPDATA_ID_DAILYGOAL_ACTIVITYTIME = 11;
    public static final byte APPDATA_ID_DAILYGOAL_DISTANCE = 12;
    public static final byte APPDATA_ID_SHORTCUT = 13;
    public static final byte APPDATA_ID_REMINDER = 14;
    public static final byte APPDATA_ID_STAMINA = 15;
    public static final byte APPDATA_ID_SYSTEM_COLOR = 16;
    public static final byte APPDATA_ID_GPS_DISTANCE = 17;
    public static final byte APPDATA_ID_RECOVERY_TIME = 18;
    public static final byte APPDATA_ID_REMINDER_DESCRIPTION = 19;
    public static final byte APPDATA_ID_WATCH_FACE = 20;
    public static final byte APPDATA_ID_MULTILINGUAL = 21;
    public static final byte APPDATA_ID_SBP1 = 22;
    public static final byte APPDATA_ID_DBP1 = 23;
    public static final byte APPDATA_ID_SBP2 = 24;
    public static final byte APPDATA_ID_DBP2 = 25;
    public static final byte APPDATA_ID_BP_MODE = 26;
    public static final byte APPDATA_ID_TIME_FORMAT = 28;

    /**
     * JSON key names repeat across record kinds: "index" and "isadd" serve timezone, alarm and
     * reminder entries, and "enable" and "repeat" serve both alarm and reminder. The two
     * TIMEZONE_OBJECT keys hold the same strings as the matching TIMEZONE keys.
     */
    public static final String BLE_APPDATA_JSON_TIMEZONE_OBJECT_ENTRY_INDEX = "index";
    public static final String BLE_APPDATA_JSON_TIMEZONE_OBJECT_ENTRY_TIMEZONE = "timezone";
    public static final String BLE_APPDATA_JSON_TIMEZONE_ENTRY_INDEX = "index";
    public static final String BLE_APPDATA_JSON_TIMEZONE_ENTRY_TIMEZONE = "timezone";
    public static final String BLE_APPDATA_JSON_TIMEZONE_ENTRY_DISPLAYNAME = "displayname";
    public static final String BLE_APPDATA_JSON_TIMEZONE_ENTRY_DST = "dst";
    public static final String BLE_APPDATA_JSON_TIMEZONE_ENTRY_ISADD = "isadd";
    public static final String BLE_APPDATA_JSON_ALARM_ENTRY_ENABLE = "enable";
    public static final String BLE_APPDATA_JSON_ALARM_ENTRY_REPEAT = "repeat";
    public static final String BLE_APPDATA_JSON_ALARM_ENTRY_INDEX = "index";
    public static final String BLE_APPDATA_JSON_ALARM_ENTRY_EPOCHTIME = "epochtime";
    public static final String BLE_APPDATA_JSON_ALARM_ENTRY_ISADD = "isadd";
    public static final String BLE_APPDATA_JSON_REMINDER_ENTRY_ENABLE = "enable";
    public static final String BLE_APPDATA_JSON_REMINDER_ENTRY_INDEX = "index";
    public static final String BLE_APPDATA_JSON_REMINDER_ENTRY_ISADD = "isadd";
    public static final String BLE_APPDATA_JSON_REMINDER_ENTRY_REMINDERTYPE = "remindertype";
    public static final String BLE_APPDATA_JSON_REMINDER_ENTRY_STARTTIME = "starttime";
    public static final String BLE_APPDATA_JSON_REMINDER_ENTRY_ENDTIME = "endtime";
    public static final String BLE_APPDATA_JSON_REMINDER_ENTRY_REPEAT = "repeat";

    /**
     * Pair states 0 to 2 rise from unpaired to paired.
     */
    public static final int PAIR_UNPAIRED = 0;
    public static final int PAIR_PAIRING = 1;
    public static final int PAIR_PAIRED = 2;


    /**
     * Bond codes here start with bonded at 0 and end with no device at 3, so they are their own
     * numbering and don't follow the pair states above.
     */
    public static final int BOND_BONDED = 0;
    public static final int BOND_BONDING = 1;
    public static final int BOND_NONE = 2;
    public static final int BOND_NODEVICE = 3;

    /**
     * Pairing outcome codes are grouped by tens: 0 is success, 11 to 15 are in-progress stages, 21
     * to 26 are failures and 30 is already set up. A check like code >= 21 && code <= 26 picks out
     * failures.
     */
    public static final int PAIRING_SUCCESS = 0;
    public static final int PAIRING_ONGOING_POWERCHECK = 11;
    public static final int PAIRING_ONGOING_SETUPSTART = 12;
    public static final int PAIRING_ONGOING_SETAPPDATA = 13;
    public static final int PAIRING_ONGOING_RECEIVE_SETUP_COMPLETE = 14;
    public static final int PAIRING_ONGOING_SETUPEND = 15;

    public static final int PAIRING_FAIL_POWERCHECK = 21;
    public static final int PAIRING_FAIL_DISCONNECT = 22;
    public static final int PAIRING_FAIL_TIMEOUT = 23;
    public static final int PAIRING_FAIL_SETUPFAIL = 24;
    public static final int PAIRING_FAIL_APPDATA = 25;
    public static final int PAIRING_FAIL_CALLBACKERROR = 26;
    public static final int PAIRING_DEIVE_ALREADY_SETUP = 30;
    /**
     * Shares the PAIRING_ prefix but is a duration, not a stage code, and 180000 would never be
     * confused with the codes above it.
     */
    public static final int PAIRING_TIMEOUT = 180000;


    /**
     * User activity codes: -1 for unspecified, then 0 walking, 1 running, 2 cycling.
     */
    public static final int USER_ACTIVITY_NOT_SPECIFY = -1;
    public static final int USER_ACTIVITY_WALKING = 0;
    public static final int USER_ACTIVITY_RUNNING = 1;
    public static final int USER_ACTIVITY_CYCLING = 2;


    /**
     * Derived at compile time from the base: START_DFU is 100 + 1 = 101 and STOP is 100 - 1 = 99,
     * so changing the base moves both.
     */
    public static final int FOTA_VERSION_CHECK_BASE = 100;
    public static final int FOTA_VERSION_CHECK_START_DFU = FOTA_VERSION_CHECK_BASE + 1;
    public static final int FOTA_VERSION_CHECK_STOP = FOTA_VERSION_CHECK_BASE - 1;

    /**
     * Notification command ids and result bytes; results run 0x00 to 0x05, with the first two for
     * success and 0x02 to 0x05 each naming a rejection reason.
     */
    public static final byte NOTIFICATION_COMMANDID_GETATTRIBUTE = 0x00;
    public static final byte NOTIFICATION_COMMANDID_PERFORMACTION = 0x01;

    public static final byte NOTIFICATION_COMMANDRESULT_SUCCESSREQUEST = 0x00;
    public static final byte NOTIFICATION_COMMANDRESULT_SUCCESSACTION = 0x01;
    public static final byte NOTIFICATION_COMMANDRESULT_INVALIDCOMMAND = 0x02;
    public static final byte NOTIFICATION_COMMANDRESULT_UNKNOWNCOMMANDID = 0x03;
    public static final byte NOTIFICATION_COMMANDRESULT_INVALIDPARAMETER = 0x04;
    public static final byte NOTIFICATION_COMMANDRESULT_INVALIDACTION = 0x05;


    /**
     * Event ids 0x00 to 0x02 for a notification being added, modified or removed.
     */
    public static final byte NOTIFICATION_EVENTID_ADDED = 0x00;
    public static final byte NOTIFICATION_EVENTID_MODIFIED = 0x01;
    public static final byte NOTIFICATION_EVENTID_REMOVED = 0x02;

    /**
     * Event flags are single bits from 0x01 to 0x10 and combine with OR, for example IMPORTANT |
     * PREEXISTING = 0x06. In Java, OR on two bytes yields an int, so storing the result back in a
     * byte needs a cast.
     */
    public static final byte NOTIFICATION_EVENTFLAG_SLIENT = 0x01;
    public static final byte NOTIFICATION_EVENTFLAG_IMPORTANT = 0x02;
    public static final byte NOTIFICATION_EVENTFLAG_PREEXISTING = 0x04;
    public static final byte NOTIFICATION_EVENTFLAG_POSITIVEACTION = 0x08;
    public static final byte NOTIFICATION_EVENTFLAG_NEGATIVEACTION = 0x10;


    /**
     * Category ids are consecutive from 0x00 (other) to 0x0B.
     */
    public static final byte NOTIFICATION_CATEGORYID_OTHER = 0x00;
    public static final byte NOTIFICATION_CATEGORYID_INCOMINGCALL = 0x01;
    public static final byte NOTIFICATION_CATEGORYID_MISSEDCALL = 0x02;
    public static final byte NOTIFICATION_CATEGORYID_VOICEMAIL = 0x03;
    public static final byte NOTIFICATION_CATEGORYID_SOCIAL = 0x04;
    public static final byte NOTIFICATION_CATEGORYID_SCHEDULE = 0x05;
    public static final byte NOTIFICATION_CATEGORYID_EMAIL = 0x06;
    public static final byte NOTIFICATION_CATEGORYID_NEWS = 0x07;
    public static final byte NOTIFICATION_CATEGORYID_HEALTHANDFITNESS = 0x08;
    public static final byte NOTIFICATION_CATEGORYID_BUSINESSANDFINANCE = 0x09;
    public static final byte NOTIFICATION_CATEGORYID_LOCATION = 0x0A;
    public static final byte NOTIFICATION_CATEGORYID_ENTERTAINMENT = 0x0B;


    /**
     * Attribute ids start at 0x01, not 0x00, and run to 0x07; only TITLE, SUBTITLE and MESSAGE get
     * entries in ATTRIBUTEID_HASH.
     */
    public static final byte NOTIFICATION_ATTRIBUTEID_TITLE = 0x01;
    public static final byte NOTIFICATION_ATTRIBUTEID_SUBTITLE = 0x02;
    public static final byte NOTIFICATION_ATTRIBUTEID_MESSAGE = 0x03;
    public static final byte NOTIFICATION_ATTRIBUTEID_MESSAGESIZE = 0x04;
    public static final byte NOTIFICATION_ATTRIBUTEID_DATE = 0x05;
    public static final byte NOTIFICATION_ATTRIBUTEID_POSITIVEACTIONLABEL = 0x06;
    public static final byte NOTIFICATION_ATTRIBUTEID_NEGATIVEACTIONLABEL = 0x07;


    /**
     * Action ids: 0 for the positive action, 1 for the negative one.
     */
    public static final byte NOTIFICATION_ACTIONID_POSITIVE = 0;
    public static final byte NOTIFICATION_ACTIONID_NEGATIVE = 1;
    /**
     * Not final, so any code can change it, and it is not a compile-time constant usable in a
     * switch label.
     */
    public static byte NOTIFICATION_HOLDER_NOHOLDER = 0;


    /**
     * Raw data packet markers: 0 while data is still coming, 1 for the end.
     */
    public static final int RAWDATA_TYPE_GOING = 0;
    public static final int RAWDATA_TYPE_END = 1;

    static {
        // Each byte constant is autoboxed to a Byte key mapped to 0. Lookups must pass a Byte too:
        // get(1) boxes 1 to an Integer, which never equals a Byte, so it returns null even though
        // TITLE is stored.
        ATTRIBUTEID_HASH.put(NOTIFICATION_ATTRIBUTEID_TITLE, 0);
        ATTRIBUTEID_HASH.put(NOTIFICATION_ATTRIBUTEID_SUBTITLE, 0);
        ATTRIBUTEID_HASH.put(NOTIFICATION_ATTRIBUTEID_MESSAGE, 0);
    }

}
