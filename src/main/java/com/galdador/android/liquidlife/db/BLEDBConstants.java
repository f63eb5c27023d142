/*
 * Defines the table names, column names, content URIs and cursor MIME types of the app's content
 * provider, plus static helpers that read and write those tables through a ContentResolver. Each
 * table has a Columns class with its SQL names and a companion class with its URI, projection and
 * helpers; most also have a ProjectionMap field. The helpers build ContentValues or selection
 * strings, call query, insert, bulkInsert, update or delete, and copy cursor rows into
 * CustomizeType structs, closing every cursor they get back. Static synchronized helpers lock on
 * their own nested class, so one table's helpers run one at a time in this process, while helpers
 * of different tables do not block each other.
 */
package com.galdador.android.liquidlife.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.galdador.android.liquidlife.ble.BleConstants;
import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.ble.CustomizeType.BugReportStruct;
import com.galdador.android.liquidlife.ble.CustomizeType.HealthDataChart;
import com.galdador.android.liquidlife.ble.CustomizeType.HealthDataStruct;
import com.galdador.android.liquidlife.ble.CustomizeType.WorkoutStruct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public final class BLEDBConstants {
    private static final String TAG = "BLEDBConstants";
    
    /**
     * Every CONTENT_URI below repeats this authority as a literal string rather than building on
     * this constant, so a change to it must be copied into each URI.
     */
    public static final String AUTHORITY = "com.galdador.android.liquidlife.db.DbContentProvider";

    /**
     * Column set for the deviceinfo table, built from DeviceInfoColumns names including _ID;
     * unlike DeviceInfo.PROJECTION it lists the row id.
     */
    public static final ProjectionMap sDeviceInfoProjectionMap = ProjectionMap.builder()
            .add(DeviceInfoColumns._ID)
            .add(DeviceInfoColumns.MANUFACTURER_NAME)
            .add(DeviceInfoColumns.MODEL_NUMBER)
            .add(DeviceInfoColumns.SERIAL_NUMBER_HIGH)
            .add(DeviceInfoColumns.SERIAL_NUMBER_LOW)
            .add(DeviceInfoColumns.HARDWARE_REVISION)
            .add(DeviceInfoColumns.FIRMWARE_REVISION)
            .add(DeviceInfoColumns.SOFTWARE_REVISION)
            .add(DeviceInfoColumns.BOOTLOADER_REVISION)
            .build();

    /**
     * Implementing BaseColumns brings in the _ID column name; the other constants are the SQL
     * column names of the deviceinfo table and must match its schema.
     */
    public static class DeviceInfoColumns implements BaseColumns {

        public static final String TABLE_NAME = "deviceinfo";

        public static final String MANUFACTURER_NAME = "manufacture_name";
        public static final String MODEL_NUMBER = "model_number";
        public static final String SERIAL_NUMBER_HIGH = "serial_number_high";
        public static final String SERIAL_NUMBER_LOW = "serial_number_low";
        public static final String HARDWARE_REVISION = "hardware_revision";
        public static final String FIRMWARE_REVISION = "firmware_revision";
        public static final String SOFTWARE_REVISION = "software_revision";
        public static final String BOOTLOADER_REVISION = "bootloader_revision";
    }

    /**
     * The helpers here treat deviceinfo as a one-row table: reads take only the first row, and
     * updates pass no selection, so they hit every row.
     */
    public static final class DeviceInfo {
        /**
         * Cursor MIME types in the Android form, dir for a set of rows and item for a single row.
         */
        public static final String TYPE = "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.deviceinfo";
        public static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.com.acer.bumper.companionapp.deviceinfo";
        /**
         * The last path segment equals DeviceInfoColumns.TABLE_NAME.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galdador.android.liquidlife.db.DbContentProvider/deviceinfo");

        /**
         * Leaves out _ID; getDeviceInfoFromCP looks each column up by name, so every column it
         * reads must stay in this array.
         */
        public static final String[] PROJECTION = new String[] {
                DeviceInfoColumns.MANUFACTURER_NAME, DeviceInfoColumns.MODEL_NUMBER,
                DeviceInfoColumns.SERIAL_NUMBER_HIGH, DeviceInfoColumns.SERIAL_NUMBER_LOW,
                DeviceInfoColumns.HARDWARE_REVISION, DeviceInfoColumns.FIRMWARE_REVISION,
                DeviceInfoColumns.SOFTWARE_REVISION, DeviceInfoColumns.BOOTLOADER_REVISION,
        };

        /**
         * Returns null when the resolver gives no cursor or the table has no row; otherwise fills
         * a DeviceInfoStruct from the first row as strings.
         */
        public static synchronized CustomizeType.DeviceInfoStruct getDeviceInfoFromCP(Context context) {
            CustomizeType.DeviceInfoStruct deviceInfo = null;
            ContentResolver cr = context.getContentResolver();
            // No selection and no sort order, so which row comes first is left to the provider.
            Cursor c = cr.query(DeviceInfo.CONTENT_URI,
                    DeviceInfo.PROJECTION, null, null, null);
            if (c != null && c.moveToNext()) {
                deviceInfo = new CustomizeType.DeviceInfoStruct();
                deviceInfo.manufacture_name = c.getString(c
                        .getColumnIndex(DeviceInfoColumns.MANUFACTURER_NAME));
                deviceInfo.model_number = c.getString(c
                        .getColumnIndex(DeviceInfoColumns.MODEL_NUMBER));
                deviceInfo.serial_number_high = c.getString(c
                        .getColumnIndex(DeviceInfoColumns.SERIAL_NUMBER_HIGH));
                deviceInfo.serial_number_low = c.getString(c
                        .getColumnIndex(DeviceInfoColumns.SERIAL_NUMBER_LOW));
                deviceInfo.hardware_revision = c.getString(c
                        .getColumnIndex(DeviceInfoColumns.HARDWARE_REVISION));
                deviceInfo.firmware_revision = c.getString(c
                        .getColumnIndex(DeviceInfoColumns.FIRMWARE_REVISION));
                deviceInfo.software_revision = c.getString(c
                        .getColumnIndex(DeviceInfoColumns.SOFTWARE_REVISION));
                deviceInfo.bootloader_revision = c.getString(c
                        .getColumnIndex(DeviceInfoColumns.BOOTLOADER_REVISION));
                // The cursor is closed on both branches, whether or not a row was read.
                c.close();
            } else if (c != null) {
                c.close();
            }
            return deviceInfo;
        }

        /**
         * Partial update: null or empty arguments are skipped, so those columns keep their stored
         * values; for example passing only a firmware string changes just firmware_revision.
         */
        public static synchronized void updateDeviceInfoFromCP(
                Context context,
                String manufacturename,
                String modelnum,
                String serialnumH,
                String serialnumL,
                String hardware,
                String fireware,
                String software,
                String bootloader) {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            // An empty string counts as absent here, so this overload cannot clear a column;
            // resetDeviceInfoFromCP writes empty strings instead.
            if (manufacturename != null && !manufacturename.equals(""))
                cv.put(DeviceInfoColumns.MANUFACTURER_NAME, manufacturename);
            if (modelnum != null && !modelnum.equals(""))
                cv.put(DeviceInfoColumns.MODEL_NUMBER, modelnum);
            if (serialnumH != null && !serialnumH.equals(""))
                cv.put(DeviceInfoColumns.SERIAL_NUMBER_HIGH, serialnumH);
            if (serialnumL != null && !serialnumL.equals(""))
                cv.put(DeviceInfoColumns.SERIAL_NUMBER_LOW, serialnumL);
            if (hardware != null && !hardware.equals(""))
                cv.put(DeviceInfoColumns.HARDWARE_REVISION, hardware);
            if (fireware != null && !fireware.equals(""))
                cv.put(DeviceInfoColumns.FIRMWARE_REVISION, fireware);
            if (software != null && !software.equals(""))
                cv.put(DeviceInfoColumns.SOFTWARE_REVISION, software);
            if (bootloader != null && !bootloader.equals(""))
                cv.put(DeviceInfoColumns.BOOTLOADER_REVISION, bootloader);
            // A null selection applies the values to every row of the table.
            cr.update(DeviceInfo.CONTENT_URI, cv, null, null);
        }

        /**
         * Writes one column chosen by a system command code; unlike the overload above, the value
         * is written as given, even when empty or null.
         */
        public static synchronized void updateDeviceInfoFromCP(
                Context context, int commandInt, String value) {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            // Each GET command constant maps to the column of the same field; any other code
            // matches no case and leaves the values empty.
            switch (commandInt) {
            case BleConstants.SYSTEM_COMMAND_GET_MANUFACTURE:
                cv.put(DeviceInfoColumns.MANUFACTURER_NAME, value);
                break;
            case BleConstants.SYSTEM_COMMAND_GET_MODELNUMBER:
                cv.put(DeviceInfoColumns.MODEL_NUMBER, value);
                break;
            case BleConstants.SYSTEM_COMMAND_GET_SERIALNUMBER_HIGH:
                cv.put(DeviceInfoColumns.SERIAL_NUMBER_HIGH, value);
                break;
            case BleConstants.SYSTEM_COMMAND_GET_SERIALNUMBER_LOW:
                cv.put(DeviceInfoColumns.SERIAL_NUMBER_LOW, value);
                break;
            case BleConstants.SYSTEM_COMMAND_GET_HARDWARE:
                cv.put(DeviceInfoColumns.HARDWARE_REVISION, value);
                break;
            case BleConstants.SYSTEM_COMMAND_GET_FIREWARE:
                cv.put(DeviceInfoColumns.FIRMWARE_REVISION, value);
                break;
            case BleConstants.SYSTEM_COMMAND_GET_SOFTWARE:
                cv.put(DeviceInfoColumns.SOFTWARE_REVISION, value);
                break;
            case BleConstants.SYSTEM_COMMAND_GET_BOOTLOADER:
                cv.put(DeviceInfoColumns.BOOTLOADER_REVISION, value);
                break;
            }
            // Skips the provider call when the command code matched no case.
            if(cv.size() > 0)
                cr.update(DeviceInfo.CONTENT_URI, cv, null, null);
        }

        /**
         * Sets all eight device info columns to empty strings on every row, leaving _ID untouched.
         */
        public static synchronized void resetDeviceInfoFromCP(Context context) {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(DeviceInfoColumns.MANUFACTURER_NAME, "");
            cv.put(DeviceInfoColumns.MODEL_NUMBER, "");
            cv.put(DeviceInfoColumns.SERIAL_NUMBER_HIGH, "");
            cv.put(DeviceInfoColumns.SERIAL_NUMBER_LOW, "");
            cv.put(DeviceInfoColumns.HARDWARE_REVISION, "");
            cv.put(DeviceInfoColumns.FIRMWARE_REVISION, "");
            cv.put(DeviceInfoColumns.SOFTWARE_REVISION, "");
            cv.put(DeviceInfoColumns.BOOTLOADER_REVISION, "");
            cr.update(DeviceInfo.CONTENT_URI, cv, null, null);
        }
    }

    /**
     * Column set for the alarm table, including _ID.
     */
    public static final ProjectionMap sAlarmProjectionMap = ProjectionMap.builder()
            .add(AlarmColumns._ID)
            .add(AlarmColumns.ALARM_HOUR)
            .add(AlarmColumns.ALARM_MINUTE)
            .add(AlarmColumns.EPOCHTIME)
            .add(AlarmColumns.REPEAT)
            .add(AlarmColumns.ENABLE)
            .add(AlarmColumns.LABEL)
            .add(AlarmColumns.ALARM_INDEX)
            .add(AlarmColumns.STATUS)
            .build();

    /**
     * SQL column names of the alarm table; EPOCHTIME and STATUS share their names with columns of
     * the healthdata table.
     */
    public static class AlarmColumns implements BaseColumns {

        public static final String TABLE_NAME = "alarm";

        public static final String ALARM_HOUR = "alarm_hour";
        public static final String ALARM_MINUTE = "alarm_minute";
        public static final String EPOCHTIME = "epochtime";
        public static final String REPEAT = "repeat";
        public static final String ENABLE = "enable";
        public static final String LABEL = "label";
        public static final String ALARM_INDEX = "alarm_index";
        public static final String STATUS = "status";
    }

    /**
     * Holds only the alarm URI, MIME types and projection; no helpers here read or write alarms.
     */
    public static final class AlarmInfo {
        public static final String TYPE = "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.alarminfo";
        public static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.com.acer.bumper.companionapp.alarminfo";
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galdador.android.liquidlife.db.DbContentProvider/alarm");

        /**
         * For insertion or querying, you may need real database column name
         */
        public static final String[] PROJECTION = new String[] {
                AlarmColumns._ID, AlarmColumns.ALARM_HOUR,
                AlarmColumns.ALARM_MINUTE, AlarmColumns.EPOCHTIME,
                AlarmColumns.REPEAT, AlarmColumns.ENABLE, AlarmColumns.LABEL,
                AlarmColumns.ALARM_INDEX, AlarmColumns.STATUS
        };
    }

    /**
     * Column set for the contentprovider_sp table; unlike the other maps it has no _ID entry.
     */
    public static final ProjectionMap sCPSPDayProjectionMap = ProjectionMap.builder()
            .add(ContentProviderSPColumns.CPSP_NAME)
            .add(ContentProviderSPColumns.CPSP_VALUE_INT)
            .add(ContentProviderSPColumns.CPSP_VALUE_STRING)
            .add(ContentProviderSPColumns.CPSP_VALUE_STRINGII)
            .add(ContentProviderSPColumns.CPSP_VALUE_FLOAT)
            .build();

    /**
     * Each row pairs a name with int, string, second string and float value columns.
     */
    public static class ContentProviderSPColumns implements BaseColumns {

        public static final String TABLE_NAME = "contentprovider_sp";

        public static final String CPSP_NAME = "contentprovider_sp_name";
        public static final String CPSP_VALUE_INT = "contentprovider_sp_value_int";
        public static final String CPSP_VALUE_STRING = "contentprovider_sp_string";
        public static final String CPSP_VALUE_STRINGII = "contentprovider_sp_stringII";
        public static final String CPSP_VALUE_FLOAT = "contentprovider_sp_float";
    }

    /**
     * Constants only; no helpers here read or write this table.
     */
    public static final class ContentProviderSP {
        public static final String TYPE = "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.contentprovider_sp";
        public static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.com.acer.bumper.companionapp.contentprovider_sp";
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galdador.android.liquidlife.db.DbContentProvider/contentprovider_sp");

        /**
         * For insertion or querying, you may need real database column name
         */
        public static final String[] PROJECTION = new String[] {
                ContentProviderSPColumns.CPSP_NAME,
                ContentProviderSPColumns.CPSP_VALUE_INT,
                ContentProviderSPColumns.CPSP_VALUE_STRING,
                ContentProviderSPColumns.CPSP_VALUE_STRINGII,
                ContentProviderSPColumns.CPSP_VALUE_FLOAT
        };
    }

    /**
     * Column set for the healthdata table, including _ID.
     */
    public static final ProjectionMap sHealthDataProjectionMap = ProjectionMap.builder()
            .add(HealthDataColumns._ID)
            .add(HealthDataColumns.EPOCHTIME)
            .add(HealthDataColumns.TYPE)
            .add(HealthDataColumns.VALUE)
            .add(HealthDataColumns.SENT)
            .add(HealthDataColumns.STATUS)
            .build();

    /**
     * EPOCHTIME holds seconds: getSummaryDataForChart adds a seconds offset to it and multiplies
     * bucket times by 1000 to build a Date. SENT is written as 0 or 1 by the helpers below.
     */
    public static class HealthDataColumns implements BaseColumns {

        public static final String TABLE_NAME = "healthdata";

        public static final String EPOCHTIME = "epochtime";
        public static final String TYPE = "type";
        public static final String VALUE = "value";
        public static final String SENT = "sent";
        public static final String STATUS = "status";
    }

    /**
     * Helpers for the healthdata table: bulk saving, filtered reads, single aggregates, per-bucket
     * chart data, activity spans, sent flags and deletes.
     */
    public static final class HealthData {
        public static final String TYPE = "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.healthdata";
        public static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.com.acer.bumper.companionapp.healthdata";
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galdador.android.liquidlife.db.DbContentProvider/healthdata");
        /**
         * Used only by getSummaryDataForChart, which passes a whole SQL statement in the selection
         * argument of a query on this URI.
         */
        public static final Uri CONTENT_URI_RAWQUERY =
                Uri.parse("content://com.galdador.android.liquidlife.db.DbContentProvider/healthdata/rawQuery");

        /**
         * For insertion or querying, you may need real database column name
         */
        public static final String[] PROJECTION = new String[] {
                HealthDataColumns.EPOCHTIME, HealthDataColumns.TYPE, HealthDataColumns.VALUE,
                HealthDataColumns.SENT, HealthDataColumns.STATUS
        };

        /**
         * Every row whose epochtime equals the given value, of any type, gets the new status and
         * has sent reset to 0.
         */
        public static synchronized void updateActivityByEpochtime(Context context, int epochtime, int activityType) {
            ContentValues values = new ContentValues();
            values.put(HealthDataColumns.SENT, 0);
            values.put(HealthDataColumns.STATUS, activityType);
            context.getContentResolver().update(CONTENT_URI, values,
                    HealthDataColumns.EPOCHTIME + " =?",
                    new String[] { String.valueOf(epochtime) });
        }

        /**
         * Builds one ContentValues per struct, in list order, and inserts them all with a single
         * bulkInsert call; an empty list gives an empty array.
         */
        public static synchronized void saveHealthDataFromCP(Context context,
                ArrayList<HealthDataStruct> list) {
            ArrayList<HealthDataStruct> dataList;
            // Works on a shallow copy of the list, so the array length and the indexes read below
            // come from the same snapshot.
            dataList = (ArrayList<HealthDataStruct>) list.clone();
            ContentValues[] cList = new ContentValues[dataList.size()];
            for (int i = 0; i < dataList.size(); i++) {
                ContentValues values = new ContentValues();
                values.put(HealthDataColumns.EPOCHTIME, dataList.get(i).getEpochTime());
                values.put(HealthDataColumns.TYPE, dataList.get(i).getType());
                values.put(HealthDataColumns.VALUE, dataList.get(i).getValue());
                values.put(HealthDataColumns.SENT, dataList.get(i).getSent());
                values.put(HealthDataColumns.STATUS, dataList.get(i).getStatus());
                cList[i] = values;
            }
            context.getContentResolver().bulkInsert(HealthData.CONTENT_URI, cList);
        }

        /**
         * Reads every healthdata row; returns null when there is no cursor or no rows, so callers
         * must check for null rather than for an empty list.
         */
        public static synchronized ArrayList<HealthDataStruct> getHealthDataFromCP(Context context) {
            ArrayList<HealthDataStruct> dataList = null;
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(HealthData.CONTENT_URI,
                    HealthData.PROJECTION, null, null, null);
            if (c != null) {
                // Zero rows yields null, not an empty list.
                if (c.getCount() == 0)
                    c.close();
                else {
                    dataList = new ArrayList<HealthDataStruct>();
                    if (c.moveToFirst()) {
                        do {
                            long epochTime = c.getLong(
                                    c.getColumnIndex(HealthDataColumns.EPOCHTIME));
                            int type = c.getInt(c.getColumnIndex(HealthDataColumns.TYPE));
                            int value = c.getInt(c.getColumnIndex(HealthDataColumns.VALUE));
                            int sent = c.getInt(c.getColumnIndex(HealthDataColumns.SENT));
                            int status = c.getInt(c.getColumnIndex(HealthDataColumns.STATUS));
                            HealthDataStruct data = new HealthDataStruct(epochTime,
                                    type, value, sent, status);
                            dataList.add(data);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
            return dataList;
        }

        /**
         * Same as getHealthDataFromCP but limited to one type; also returns null when nothing
         * matches.
         */
        public static synchronized ArrayList<HealthDataStruct> getHealthDataFromCPByType(
                Context context, int ty) {
            ArrayList<HealthDataStruct> list = null;
            ContentResolver cr = context.getContentResolver();
            // The type is put straight into the SQL, e.g. ty 3 gives "type=3".
            String where = HealthDataColumns.TYPE + "=" + ty;
            Cursor c = cr.query(HealthData.CONTENT_URI, HealthData.PROJECTION,
                    where, null, null);
            if (c != null) {
                if (c.getCount() == 0)
                    c.close();
                else {
                    list = new ArrayList<HealthDataStruct>();
                    if (c.moveToFirst()) {
                        do {
                            long epochTime = c.getLong(
                                    c.getColumnIndex(HealthDataColumns.EPOCHTIME));
                            int type = c.getInt(c.getColumnIndex(HealthDataColumns.TYPE));
                            int value = c.getInt(c.getColumnIndex(HealthDataColumns.VALUE));
                            int sent = c.getInt(c.getColumnIndex(HealthDataColumns.SENT));
                            int status = c.getInt(c.getColumnIndex(HealthDataColumns.STATUS));
                            HealthDataStruct data = new HealthDataStruct(epochTime,
                                    type, value, sent, status);
                            list.add(data);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
            return list;
        }

        /**
         * Null arguments drop their filter; the rest are joined with AND. For example ty 2, from
         * 100, to 200, isSent 0 give "type=2 AND epochtime>=100 AND epochtime<200 AND sent=0", a
         * half-open time range. Unlike the two readers above, this one always returns a list,
         * empty when nothing matches.
         */
        public static synchronized ArrayList<HealthDataStruct> getHealthDataList(Context context,
                Integer ty, Long from, Long to, Integer isSent, Integer limit, String...sort) {
            ContentResolver cr = context.getContentResolver();
            StringBuilder where = new StringBuilder();
            if (ty != null)
                where.append(HealthDataColumns.TYPE + "=" + ty);
            if (from != null)
                where.append(where.length() != 0 ? " AND " : "")
                .append(HealthDataColumns.EPOCHTIME + ">=" + from);
            if (to != null)
                where.append(where.length() != 0 ? " AND " : "")
                     .append(HealthDataColumns.EPOCHTIME + "<" + to);
            if (isSent != null)
                where.append(where.length() != 0 ? " AND " : "")
                .append(HealthDataColumns.SENT + "=" + isSent);
            // Sort terms are joined with commas, e.g. {"type asc", "epochtime desc"} gives "type
            // asc, epochtime desc"; with limit 1 and no sort terms the order argument becomes
            // "epochtime limit 1".
            String sortString = null;
            if (sort != null && sort.length != 0) {
                sortString = "";
                for (String s : sort) {
                    sortString += (sortString.length() != 0 ? ", " : "") + s;
                }
            }
            // the limit clause rides on the sort order argument, which needs a term before it
            if (limit != null)
                sortString = (sortString == null ? HealthDataColumns.EPOCHTIME : sortString) + " limit " + limit;
            // With no filters the selection is an empty string rather than null.
            Cursor c = cr.query(CONTENT_URI, PROJECTION, where.toString(), null, sortString);
            ArrayList<HealthDataStruct> dataList = new ArrayList<HealthDataStruct>();
            if (c != null) {
                if (c.getCount() == 0)
                    c.close();
                else {
                    if (c.moveToFirst()) {
                        do {
                            long epochTime = c.getLong(c.getColumnIndex(HealthDataColumns.EPOCHTIME));
                            int type = c.getInt(c.getColumnIndex(HealthDataColumns.TYPE));
                            int value = c.getInt(c.getColumnIndex(HealthDataColumns.VALUE));
                            int sent = c.getInt(c.getColumnIndex(HealthDataColumns.SENT));
                            int status = c.getInt(c.getColumnIndex(HealthDataColumns.STATUS));
                            HealthDataStruct data = new HealthDataStruct(epochTime,
                                    type, value, sent, status);
                            dataList.add(data);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
            return dataList;
        }

        /**
         * Unboxes the "value" entry of getSingleData, which always holds an int, either from the
         * query or defValue.
         */
        public static synchronized int getSingleValue(Context context, Integer ty, Long from, Long to,
                String math, int defValue, String additionalSelection) {
            HashMap<String, Integer> map = getSingleData(
                    context, ty, from, to, math, defValue, additionalSelection);
            return map.get("value");
        }

        /**
         * get maximum data or minimum data or summary data
         * @param context
         * @param ty health data type
         * @param from start timestamp
         * @param to end timestamp
         * @param math max / min / sum of value
         * @param defValue return defaut value if there is not data between start and end timestamp
         * @param additionalSelection additionnal selection string, like "value > 10"
         * @return where time = the recorder timestamp and value = the maximum value or minimum value or summary value
         */
        public static synchronized HashMap<String, Integer> getSingleData(Context context, Integer ty, Long from, Long to,
                String math, int defValue, String additionalSelection) {
            ContentResolver cr = context.getContentResolver();
            // The type and both time bounds are always added, so callers must pass all three; from
            // is inclusive and to exclusive.
            StringBuilder where = new StringBuilder();
            where.append(HealthDataColumns.TYPE + "=" + ty)
                 .append(" AND " + HealthDataColumns.EPOCHTIME + " >= " + from)
                 .append(" AND " + HealthDataColumns.EPOCHTIME + " < " + to);
            if (!TextUtils.isEmpty(additionalSelection))
                where.append(" AND " + additionalSelection);
            // Only max and min return a matching timestamp; for other functions such as sum, time
            // stays 0.
            boolean getTime = "max".equals(math) || "min".equals(math) ? true : false;
            String timeColumn = getTime ? ", " + HealthDataColumns.EPOCHTIME : "";
            // The projection is the aggregate itself, e.g. math "max" gives "max(value),
            // epochtime"; with max or min SQLite fills the bare epochtime column from the row
            // holding that extreme.
            Cursor c = cr.query(CONTENT_URI,
                    new String[] { math + "(" + HealthDataColumns.VALUE + ")" + timeColumn },
                    where.toString(), null, null);
            // defValue survives when the query fails, returns no row, or aggregates no rows (NULL).
            // If several rows come back, the last row wins.
            int value = defValue, epochtime = 0;
            if (c != null) {
                if (c.getCount() == 0)
                    c.close();
                else {
                    if (c.moveToFirst()) {
                        do {
                            value = c.isNull(0) ? defValue : c.getInt(0);
                            if (getTime)
                                epochtime = c.getInt(1);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
            HashMap<String, Integer> result = new HashMap<String, Integer>();
            // The map always holds both keys, "time" and "value", so callers can unbox either one
            // without a null check.
            result.put("time", epochtime);
            result.put("value", value);
            return result;
        }

        /**
         * get statistics data for histogram
         * @param context
         * @param ty data type
         * @param from start timestamp
         * @param to end timestamp
         * @param interval data interval in second
         * @param operation list of math operation
         * @param timeFormat time format of ArrayList object
         * @param additionalSelection additionnal selection string, like "value > 10"
         * @return ArrayList objects
         */
        public static synchronized ArrayList<HealthDataChart> getSummaryDataForChart(
                Context context, int ty, Long from, Long to, int interval, String[] operation,
                String timeFormat, String additionalSelection) {
            // The inner query tags each row in the time window with a bucket number, DAY, equal to
            // (epochtime + local UTC offset in seconds) / interval, using SQLite integer division.
            StringBuilder subSql = new StringBuilder();
            // Offset of the default time zone at the current moment, in seconds; the same offset
            // is used for every row, even ones from another daylight saving period.
            int timeZoneOffsetInSec = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
            // For example interval 86400, offset 28800 and epochtime 1000000 give DAY 1028800 /
            // 86400 = 11, so rows fall into buckets by local calendar day.
            subSql.append("SELECT (")
                    .append(HealthDataColumns.EPOCHTIME)
                    .append(" + ").append(timeZoneOffsetInSec).append(")/").append(interval)
                    .append(" AS DAY, ")
                    .append(HealthDataColumns.EPOCHTIME).append(" AS EPOCHTIME, ")
                    .append(HealthDataColumns.VALUE).append(" AS VALUE ")
                    .append("FROM ").append(HealthDataColumns.TABLE_NAME)
                    .append(" WHERE ")
                    .append(HealthDataColumns.EPOCHTIME).append(" >=?")
                    .append(" AND ").append(HealthDataColumns.EPOCHTIME).append(" <?");
            // a type of -999 leaves out the type filter
            if (ty != BleConstants.BATCH_DATA_FLAG_NOT_SPECIFY) {
                subSql.append(" AND ").append(HealthDataColumns.TYPE)
                        .append("=").append(ty);
            }
            if (!TextUtils.isEmpty(additionalSelection))
                subSql.append(" AND ").append(additionalSelection);
            // The outer query groups the inner rows by DAY and names each result column by
            // operation plus VALUE, e.g. SUM gives SUMVALUE; the reader below looks for exactly
            // these names.
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT DAY, ");
            // A single LAST operation selects the bare VALUE instead of an aggregate, since SQL
            // has no LAST function.
            if (operation.length == 1 && "LAST".equals(operation[0])) {
                sql.append("VALUE").append(" AS ")
                .append(operation[0] + "VALUE");
            } else {
                // Several operations give several columns, e.g. {"SUM", "MAX"} gives "SUM(VALUE)
                // AS SUMVALUE, MAX(VALUE) AS MAXVALUE".
                for (int i = 0; i < operation.length; i++) {
                    String math = operation[i];
                    sql.append((i == 0 ? "" : ", "))
                    .append(math).append("(VALUE) AS ")
                    .append(math + "VALUE");
                }
            }
            sql.append(" FROM (").append(subSql.toString()).append(") GROUP BY DAY");
            if (operation.length == 1 && "LAST".equals(operation[0])) {
                // For LAST the HAVING clause tests MAX(EPOCHTIME) as a condition, so a bucket
                // whose greatest epochtime is 0 is dropped.
                sql.append(" HAVING MAX(EPOCHTIME)");
            }
            sql.append(" ORDER BY DAY");
            ArrayList<HealthDataChart> dataList = new ArrayList<HealthDataChart>();
            ContentResolver cr = context.getContentResolver();
            // from and to fill the two ? placeholders of the inner query in order; the type and
            // extra selection are already part of the SQL text.
            Cursor c = cr.query(CONTENT_URI_RAWQUERY, null,
                    sql.toString(), new String[] { String.valueOf(from), String.valueOf(to) }, null);
            if (c != null) {
                if (c.getCount() == 0)
                    c.close();
                else {
                    // Formatting in UTC undoes the offset added in the bucket formula, so a
                    // local-day bucket prints as its local date and not the previous UTC day.
                    SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // getColumnIndex returns -1 for columns the query did not produce, and such
                    // fields stay null in the chart entry.
                    int lastColumn = c.getColumnIndex("LASTVALUE");
                    int sumColumn = c.getColumnIndex("SUMVALUE");
                    int minColumn = c.getColumnIndex("MINVALUE");
                    int maxColumn = c.getColumnIndex("MAXVALUE");
                    int avgColumn = c.getColumnIndex("AVGVALUE");
                    int countColumn = c.getColumnIndex("COUNTVALUE");
                    if (c.moveToFirst()) {
                        do {
                            // Bucket start in seconds: DAY times interval, e.g. 11 * 86400 =
                            // 950400, then times 1000 for the Date in milliseconds.
                            int time = c.getInt(0) * interval;
                            Date d = new Date(time * 1000L);
                            Integer lastValue = lastColumn == -1 ? null : c.getInt(lastColumn);
                            Integer sumValue = sumColumn == -1 ? null : c.getInt(sumColumn);
                            Integer minValue = minColumn == -1 ? null : c.getInt(minColumn);
                            Integer maxVvalue = maxColumn == -1 ? null : c.getInt(maxColumn);
                            // AVG is read with getInt, so fractional averages are truncated.
                            Integer avgValue = avgColumn == -1 ? null : c.getInt(avgColumn);
                            Integer countValue = countColumn == -1 ? null : c.getInt(countColumn);
                            HealthDataChart data = new HealthDataChart(sdf.format(d),
                                    lastValue, sumValue, minValue, maxVvalue, avgValue, countValue);
                            dataList.add(data);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
            return dataList;
        }

        /**
         * Returns a flat array of epochtime strings in start/end pairs. Walking rows of one type
         * in [from, to) by ascending time, each pair runs from a zero-valued row to the next
         * nonzero row. getWorkoutTime sums these pairs.
         */
        public static synchronized String[] getActivityWorkoutTime(Context context, int ty, Long from, Long to) {
            ArrayList<HealthDataStruct> list = HealthData.getHealthDataList(
                    context, ty, from, to, null, null, new String[] { HealthDataColumns.EPOCHTIME + " asc" });
            ArrayList<String> time = new ArrayList<String>();
            HealthDataStruct preData = null;
            // A run of zero rows keeps only the latest one as the start, e.g. values 0 at 100, 0
            // at 130, 1 at 160 give the pair 130, 160; a trailing zero with no later nonzero row
            // gives no pair here.
            for (HealthDataStruct healthdata : list) {
                if (healthdata.getValue() == 0) {
                    preData = healthdata;
                    continue;
                }
                if (preData != null &&
                        healthdata.getValue() != 0) {
                    time.add(String.valueOf(preData.getEpochTime()));
                    time.add(String.valueOf(healthdata.getEpochTime()));
                    preData = null;
                }
            }
            // The edge checks below only run when the window has at least one row.
            if (list.size() != 0) {
                HealthDataStruct first = list.get(0);
                HealthDataStruct end = list.get(list.size() - 1);
                if (first.getValue() != 0) {
                    // If the window starts on a nonzero row, the row just before from, fetched
                    // newest first, decides it: a value of 0 there means the span began before the
                    // window, so the pair from, first time is put at the front.
                    ArrayList<HealthDataStruct> pre = HealthData.getHealthDataList(
                            context, ty, null, from, null, null,
                            new String[] { HealthDataColumns.EPOCHTIME + " desc" });
                    int preValue = -1;
                    if (pre.size() != 0) {
                        preValue = pre.get(0).getValue();
                    }
                    // preValue stays -1 when there is no earlier row, so no pair is added then.
                    if (preValue == 0) {
                        time.add(0, String.valueOf(first.getEpochTime()));
                        time.add(0, String.valueOf(from));
                    }
                }

                if (end.getValue() == 0) {
                    // If the window ends on a zero row, the first row at or after to is checked;
                    // only a value of 1 or 2 there adds the closing pair last time, to.
                    ArrayList<HealthDataStruct> next = HealthData.getHealthDataList(
                            context, ty, to, null, null, null,
                            new String[] { HealthDataColumns.EPOCHTIME + " asc" });
                    int nextValue = -1;
                    if (next.size() != 0) {
                        nextValue = next.get(0).getValue();
                    }
                    if (nextValue == 1 || nextValue == 2) {
                        time.add(String.valueOf(end.getEpochTime()));
                        time.add(String.valueOf(to));
                    }
                }
            }
            // Copies the pairs in order, so even indexes are starts and odd indexes are ends.
            String[] result = new String[time.size()];
            for (int i = 0; i < time.size(); i++) {
                result[i] = time.get(i);
            }
            return result;
        }

        /**
         * Sums end minus start over consecutive pairs, e.g. {"100", "160", "200", "260"} gives 60
         * + 60 = 120; with an odd length the last entry is ignored and an empty array gives 0.
         */
        public static synchronized int getWorkoutTime(String[] timeArr) {
            int time = 0;
            for (int i = 0; i < timeArr.length / 2; i++) {
                int start = Integer.parseInt(timeArr[i * 2]);
                int end = Integer.parseInt(timeArr[1 + (i * 2)]);
                time += end - start;
            }
            return time;
        }

        /**
         * Marks every row with epochtime at or below the given value as sent, whatever its type.
         */
        public static synchronized void updateToSent(Context context, long lastEpochtime) {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(HealthDataColumns.SENT, 1);
            cr.update(HealthData.CONTENT_URI, values,
                    HealthDataColumns.EPOCHTIME + " <= ?",
                    new String[] { String.valueOf(lastEpochtime) });
        }

        /**
         * Deletes all healthdata rows and returns the count the provider reports.
         */
        public static synchronized int deleteAllHealthDataFromCP(Context context) {
            ContentResolver cr = context.getContentResolver();
            return cr.delete(HealthData.CONTENT_URI, null, null);
        }

        /**
         * Deletes rows up to and including the given epochtime.
         */
        public static synchronized int deleteHealthDataFromCPByEpochTime(Context context, Long epoch) {
            ContentResolver cr = context.getContentResolver();
            String where = HealthDataColumns.EPOCHTIME + "<=" + epoch;
            return cr.delete(HealthData.CONTENT_URI, where, null);
        }

        /**
         * Deletes every row of one type and returns the deleted count.
         */
        public static synchronized int deleteHealthDataFromCPByType(Context context, int type) {
            ContentResolver cr = context.getContentResolver();
            String where = HealthDataColumns.TYPE + "=" + type;
            return cr.delete(HealthData.CONTENT_URI, where, null);
        }
    }

    /**
     * SQL column names of the workout table together with the int flags stored in its sent and
     * file_in_dir columns.
     */
    public static class WorkoutColumns implements BaseColumns {

        public static final String TABLE_NAME = "workout";

        public static final String TYPE = "type";
        public static final String TIME_START = "time_start";
        public static final String TIME_END = "time_end";
        public static final String FILE_URL = "file_url";
        public static final String SENT = "sent";
        /**
         * Values written to SENT: 1, 0 and -1; getWorkoutList can match any subset of them.
         */
        public static final int FLAG_SENT = 1;
        public static final int FLAG_UNSENT = 0;
        public static final int FLAG_UNSENT_GOMORE = -1;
        /**
         * Column for the file flag, FLAG_HAVE_FILE 1 or FLAG_NO_FILE 0.
         */
        public static final String FILE = "file_in_dir";
        public static final int FLAG_HAVE_FILE = 1;
        public static final int FLAG_NO_FILE = 0;
    }

    /**
     * Helpers for the workout table; updateStatus finds rows by type, start and end times, as
     * there is no id in the projection.
     */
    public static final class WorkoutData {
        public static final String TYPE = "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.workoutdata";
        public static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.com.acer.bumper.companionapp.workoutdata";
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galdador.android.liquidlife.db.DbContentProvider/workout");

        /**
         * For insertion or querying, you may need real database column name
         */
        public static final String[] PROJECTION = new String[] {
                WorkoutColumns.TYPE, WorkoutColumns.TIME_START, WorkoutColumns.TIME_END,
                WorkoutColumns.FILE_URL, WorkoutColumns.SENT, WorkoutColumns.FILE
        };

        /**
         * Inserts one workout row; unlike the other helpers in this class it is not synchronized,
         * so it does not take the WorkoutData lock.
         */
        public static void saveWorkout(
                Context context,
                String type,
                int timeStart,
                int timeEnd,
                String fileUrl,
                int sent,
                int file
        ) {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            // Upper-cases the first letter, e.g. "running" is stored as "Running"; type must be
            // non-empty or charAt(0) throws.
            cv.put(WorkoutColumns.TYPE, Character.toUpperCase(type.charAt(0)) + type.substring(1));
            cv.put(WorkoutColumns.TIME_START, timeStart);
            cv.put(WorkoutColumns.TIME_END, timeEnd);
            cv.put(WorkoutColumns.FILE_URL, fileUrl);
            cv.put(WorkoutColumns.SENT, sent);
            cv.put(WorkoutColumns.FILE, file);
            cr.insert(WorkoutData.CONTENT_URI, cv);
        }

        /**
         * Null or empty arguments drop their filter; the rest are joined with AND and results come
         * back newest start first, as a list that is never null.
         */
        public static synchronized ArrayList<WorkoutStruct> getWorkoutList(Context context, String type, Integer timeStart, Integer timeEnd, Integer[] sent, Integer haveFile) {
            ContentResolver cr = context.getContentResolver();
            StringBuilder where = new StringBuilder();
            ArrayList<String> whereArgs = new ArrayList<String>();
            // The type is the only value passed as a bound argument; the numeric filters are
            // written into the SQL text.
            if (!TextUtils.isEmpty(type)) {
                where.append(WorkoutColumns.TYPE + "=?");
                whereArgs.add(type);
            }
            if (timeStart != null) {
                where.append(where.length() != 0 ? " AND " : "")
                .append(WorkoutColumns.TIME_START + ">=" + timeStart);
            }
            if (timeEnd != null) {
                where.append(where.length() != 0 ? " AND " : "")
                .append(WorkoutColumns.TIME_END + "<" + timeEnd);
            }
            // The sent values become an OR group in brackets, e.g. {0, -1} gives "(sent= 0 OR
            // sent= -1)", so a row matches any listed flag.
            if (sent != null) {
                where.append(where.length() != 0 ? " AND (" : "(");
                StringBuilder whereSent = new StringBuilder();
                for (int i = 0; i < sent.length; i ++)
                    whereSent.append((whereSent.length() != 0 ? " OR " : ""))
                    .append(WorkoutColumns.SENT + "= " + sent[i]);
                where.append(whereSent.toString()).append(")");
            }
            if (haveFile != null) {
                where.append(where.length() != 0 ? " AND " : "")
                .append(WorkoutColumns.FILE + "=" + haveFile);
            }
            // whereArgs holds at most the type, so the array is null whenever no type filter was
            // added.
            Cursor c = cr.query(CONTENT_URI, PROJECTION,
                    where.toString(),
                    whereArgs.isEmpty() ? null : whereArgs.toArray(new String[whereArgs.size()]),
                    WorkoutColumns.TIME_START + " desc");
             ArrayList<WorkoutStruct> list = new ArrayList<WorkoutStruct>();
            if (c != null) {
                
                if (c.getCount() == 0)
                    c.close();
                else {
                    if (c.moveToFirst()) {
                        do {
                            String ty = c.getString(
                                    c.getColumnIndex(WorkoutColumns.TYPE));
                            int ts = c.getInt(c.getColumnIndex(WorkoutColumns.TIME_START));
                            int te = c.getInt(c.getColumnIndex(WorkoutColumns.TIME_END));
                            String filePath = c.getString(c.getColumnIndex(WorkoutColumns.FILE_URL));
                            int s = c.getInt(c.getColumnIndex(WorkoutColumns.SENT));
                            int f = c.getInt(c.getColumnIndex(WorkoutColumns.FILE));
                            WorkoutStruct data = new WorkoutStruct(ty, ts, te, filePath, s, f);
                            list.add(data);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
            return list;
        }

        /**
         * Null arguments leave their column unchanged; the row is matched by type, start time and
         * end time, so each of these three must be exactly as stored.
         */
        public static synchronized void updateStatus(Context context, WorkoutStruct workout, Integer sent, Integer fileInDir) {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            if (sent != null)
                cv.put(WorkoutColumns.SENT, sent);
            if (fileInDir != null)
                cv.put(WorkoutColumns.FILE, fileInDir);
            cr.update(CONTENT_URI, cv,
                    WorkoutColumns.TYPE + "=? AND " + WorkoutColumns.TIME_START + "=? AND " + WorkoutColumns.TIME_END + "=?",
                    new String[] { String.valueOf(workout.getType()), String.valueOf(workout.getStartTime()), String.valueOf(workout.getEndTime()) });
        }

        /**
         * Inserts every workout in one bulkInsert; type, times and file url come from each struct,
         * while sent and file flags are fixed rather than copied.
         */
        public static synchronized void saveListFromServer(Context context, ArrayList<WorkoutStruct> list) {
            ArrayList<WorkoutStruct> dataList;
            // Works on a shallow copy, so the array length and the indexes read below agree.
            dataList = (ArrayList<WorkoutStruct>) list.clone();
            ContentValues[] cList = new ContentValues[dataList.size()];
            for (int i = 0; i < dataList.size(); i++) {
                ContentValues values = new ContentValues();
                values.put(WorkoutColumns.TYPE, dataList.get(i).getType());
                values.put(WorkoutColumns.TIME_START, dataList.get(i).getStartTime());
                values.put(WorkoutColumns.TIME_END, dataList.get(i).getEndTime());
                values.put(WorkoutColumns.FILE_URL, dataList.get(i).getFileUrl());
                // Rows saved here are stored as sent with no file, whatever the struct holds, and
                // the type is stored as given, with no upper-casing as in saveWorkout.
                values.put(WorkoutColumns.SENT, WorkoutColumns.FLAG_SENT);
                values.put(WorkoutColumns.FILE, WorkoutColumns.FLAG_NO_FILE);
                cList[i] = values;
            }
            context.getContentResolver().bulkInsert(WorkoutData.CONTENT_URI, cList);
        }

        /**
         * Deletes all workout rows and returns the count the provider reports.
         */
        public static synchronized int deleteAll(Context context) {
            ContentResolver cr = context.getContentResolver();
            return cr.delete(WorkoutData.CONTENT_URI, null, null);
        }
    }

    /**
     * Column set for the bugreport table, including _ID.
     */
    public static final ProjectionMap sBugReportDataProjectionMap = ProjectionMap.builder()
            .add(BugReportColumns._ID)
            .add(BugReportColumns.EPOCHTIME)
            .add(BugReportColumns.LOG)
            .build();

    /**
     * A bug report row holds a timestamp and a log string.
     */
    public static class BugReportColumns implements BaseColumns {

        public static final String TABLE_NAME = "bugreport";

        public static final String EPOCHTIME = "epochtime";
        public static final String LOG = "log";
    }

    /**
     * Helpers to add one report, read them all, and delete them all.
     */
    public static final class BugReportData {
        public static final String TYPE = "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.bugreportdata";
        public static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.com.acer.bumper.companionapp.bugreportdata";
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galdador.android.liquidlife.db.DbContentProvider/bugreport");

        /**
         * For insertion or querying, you may need real database column name
         */
        public static final String[] PROJECTION = new String[] {
                BugReportColumns.EPOCHTIME, BugReportColumns.LOG,
        };

        /**
         * Inserts one row from the struct's timestamp and log.
         */
        public static synchronized void saveBugReportDataFromCP(Context context, BugReportStruct bugReport) {
            ContentValues values = new ContentValues();
            values.put(BugReportColumns.EPOCHTIME, bugReport.getEpochTime());
            values.put(BugReportColumns.LOG, bugReport.getLog());
            context.getContentResolver().insert(BugReportData.CONTENT_URI, values);
        }

        /**
         * Returns null when there is no cursor or no rows, otherwise every report in provider
         * order.
         */
        public static synchronized ArrayList<BugReportStruct> getBugReportDataFromCP(Context context) {
            ArrayList<BugReportStruct> bugReportList = null;
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(BugReportData.CONTENT_URI,
                    BugReportData.PROJECTION, null, null, null);
            if (c != null) {
                if (c.getCount() == 0)
                    c.close();
                else {
                    bugReportList = new ArrayList<BugReportStruct>();
                    if (c.moveToFirst()) {
                        do {
                            long epochTime = c.getLong(c.getColumnIndex(BugReportColumns.EPOCHTIME));
                            String log = c.getString(c.getColumnIndex(BugReportColumns.LOG));
                            BugReportStruct bugdata = new BugReportStruct(epochTime, log);
                            bugReportList.add(bugdata);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
            return bugReportList;
        }

        /**
         * Deletes all bug report rows and returns the count the provider reports.
         */
        public static synchronized int deleteBugReportFromCP(Context context) {
            ContentResolver cr = context.getContentResolver();
            return cr.delete(BugReportData.CONTENT_URI, null, null);
        }
    }

    /**
     * Column names for the logTable table; no helpers here read or write it.
     */
    public static class LogTableColumns implements BaseColumns {

        public static final String TABLE_NAME = "logTable";

        public static final String LOG_TYPE = "logType";
        public static final String DESC = "desc";
        public static final String TYPES = "types";
        public static final String RAW = "raw";
        public static final String EPOCHTIME = "epochtime";
    }

    /**
     * Holds only the dir MIME type and URI; unlike the other tables it has no ITEM_TYPE or
     * projection.
     */
    public static final class LogTable {
        public static final String TYPE = "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.logtable";
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.galdador.android.liquidlife.db.DbContentProvider/logTable");
    }
}
