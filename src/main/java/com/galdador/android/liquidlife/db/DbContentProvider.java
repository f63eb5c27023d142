/*
 * Serves an app's local SQLite database through Android's ContentProvider interface, with tables
 * for device info, alarms and their instances, health samples, bug reports, named setting rows,
 * workout files and log entries. It also exposes the app's default SharedPreferences through
 * call() so other processes can read and write single preference keys. Each incoming URI is mapped
 * by a static UriMatcher to an integer code, and insert, bulkInsert, delete, query and update
 * switch on that code to choose the table and any extra where clause, then notify observers of the
 * URI. The inner helper creates the schema and migrates it one version at a time up to mDbVersion.
 * onCreate() must run first because it builds the helper and the preferences instance that every
 * other method reads.
 */
package com.galdador.android.liquidlife.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.ble.CustomizeType;

import java.util.ArrayList;

/**
 * {@link ContentProvider} for the bumper database.
 */
public class DbContentProvider extends ContentProvider {

    private static final String TAG = "DbContentProvider";

    // Bumper database
    private SQLiteDatabase mSqliteDb;

    /**
     * Created once in onCreate(); each data method asks it for a database and stores the result in
     * mSqliteDb before touching any table.
     */
    private DbHelper mDbHelper;

    // Bumper database constants
    private static final String DB_NAME = "bumper.db";

    // Using bumper application's default SharedPreferences instance.
    private SharedPreferences mSharedPreferences;

    // Database version, update this whenever schema is modified
    private final int mDbVersion = 7;

    /**
     * Owns schema creation and migration; SQLiteOpenHelper compares mDbVersion with the version
     * stored in the file and calls onCreate, onUpgrade or onDowngrade on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private class DbHelper extends SQLiteOpenHelper {

        /**
         * Passing a null cursor factory makes SQLite use the default cursor; the version comes
         * from the outer mDbVersion field, so raising that field is what triggers onUpgrade on
         * existing installs.
         */
        public DbHelper (Context context) {
            super(context, DB_NAME, null, mDbVersion);
        }

        /**
         * Runs only for a brand-new database file and builds the latest schema directly, so it
         * must create every table that the upgrade steps would add, including the log table added
         * in version 7.
         */
        @Override
        public void onCreate (SQLiteDatabase db) {
            createDeviceInfoTable(db);
            createAlarmTable(db);
            // Add alarm instance table.
            createAlarmInstanceTable(db);
            createHealthDataTable(db);
            createBugReportTable(db);
            // Add content provider SP table.
            createCPSPTable(db);
            // Add workout data table
            createWorkoutDataTable(db);
            // Add log data table
            createLogTable(db);
        }

        /**
         * Runs each step between oldVersion and newVersion in turn. Example: 2 to 7 runs step 3
         * (rebuild four tables and migrate settings rows), step 4 (recreate healthdata with
         * status, add workout), skips steps 5 and 6 because the rebuilt tables already have those
         * columns, then step 7 adds logTable.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + " with exsiting data.");

            // Apply each version step in order; keep the case sequence correct when adding upgrades
            for (int upgradeTo = oldVersion + 1; upgradeTo <= newVersion; upgradeTo++) {
                // Each case brings the schema from version upgradeTo - 1 to upgradeTo, so a new
                // schema change needs a new case here and a matching change in onCreate.
                switch (upgradeTo) {
                    // Drops alarm, instances, healthdata and deviceinfo outright, so rows in those
                    // tables are lost; only contentprovider_sp rows are copied forward, through
                    // updateSPCPTable.
                    case 3:
                        Log.d(TAG, "onUpgradeTo:" + upgradeTo);
                        db.execSQL("DROP TABLE IF EXISTS alarm");
                        db.execSQL("DROP TABLE IF EXISTS instances");
                        db.execSQL("DROP TABLE IF EXISTS healthdata");
                        db.execSQL("DROP TABLE IF EXISTS deviceinfo");

                        // Instances references alarm(_id), so alarm is recreated first to keep the
                        // foreign-key target in place.
                        createAlarmTable(db);
                        createAlarmInstanceTable(db);
                        // Backup and update content provider SP table.
                        updateSPCPTable(db);
                        createHealthDataTable(db);
                        // Recreating deviceinfo also reinserts its single placeholder row, so
                        // queries and updates on _id=1 keep finding a row after the upgrade.
                        createDeviceInfoTable(db);
                        break;
                    // Dropping healthdata and calling createHealthDataTable gives it the status
                    // column, which is why step 6 skips it when oldVersion is below 4.
                    case 4:
                        db.execSQL("DROP TABLE IF EXISTS healthdata");
                        createHealthDataTable(db);
                        // Add workout data table
                        createWorkoutDataTable(db);
                        break;
                    // Example: from 3 to 7 this runs because oldVersion is 3, but from 2 to 7 it
                    // is skipped since step 3 just rebuilt contentprovider_sp with stringII
                    // already present.
                    case 5:
                        // The version 3 step already recreated this table with the column.
                        if (oldVersion >= 3) {
                            Log.d(TAG, "Add column stringsII:" + upgradeTo);
                            db.execSQL("ALTER TABLE contentprovider_sp ADD COLUMN contentprovider_sp_stringII DEFAULT ''");
                        }
                        break;
                    // Example: from 3 to 7 this is skipped because step 4 already recreated
                    // healthdata with status; from 4 to 7 it runs.
                    case 6:
                        // Add column (status) to Health Table, unless the version 3 or 4 step recreated it with it
                        if (oldVersion >= 4) {
                            db.execSQL("ALTER TABLE healthdata ADD COLUMN status DEFAULT 0");
                        }
                        break;
                    // CREATE TABLE IF NOT EXISTS makes this step harmless if the table is already
                    // there.
                    case 7:
                        // Add log data table
                        createLogTable(db);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Overriding this keeps SQLiteOpenHelper from throwing on a lower version; the schema is
         * left as it is and only a warning is logged.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "onDowngrade do nothing from version " + oldVersion + " to " + newVersion);
        }
        
        /**
         * Creates the table and inserts one row of empty strings; on an empty table that row takes
         * _id 1, which is the only row query and update address for DEVICE_INFO.
         */
        private void createDeviceInfoTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS deviceinfo ("
                    + "_id INTEGER PRIMARY KEY, "

                    + "manufacture_name TEXT NOT NULL,"
                    + "model_number TEXT NOT NULL,"
                    + "serial_number_high TEXT NOT NULL,"
                    + "serial_number_low TEXT NOT NULL,"
                    + "hardware_revision TEXT NOT NULL,"
                    + "firmware_revision TEXT NOT NULL,"
                    + "software_revision TEXT NOT NULL,"
                    + "bootloader_revision TEXT NOT NULL"

                    + ");"
            );
            // Every column is NOT NULL, so the placeholder row needs a value for each one; empty
            // strings satisfy that until real values are written.
            ContentValues cv = new ContentValues();
            cv.put(BLEDBConstants.DeviceInfoColumns.MANUFACTURER_NAME, "");
            cv.put(BLEDBConstants.DeviceInfoColumns.MODEL_NUMBER, "");
            cv.put(BLEDBConstants.DeviceInfoColumns.SERIAL_NUMBER_HIGH, "");
            cv.put(BLEDBConstants.DeviceInfoColumns.SERIAL_NUMBER_LOW, "");
            cv.put(BLEDBConstants.DeviceInfoColumns.HARDWARE_REVISION, "");
            cv.put(BLEDBConstants.DeviceInfoColumns.FIRMWARE_REVISION, "");
            cv.put(BLEDBConstants.DeviceInfoColumns.SOFTWARE_REVISION, "");
            cv.put(BLEDBConstants.DeviceInfoColumns.BOOTLOADER_REVISION, "");

            db.insert(BLEDBConstants.DeviceInfoColumns.TABLE_NAME, null, cv);
        }

        /**
         * Every column is NOT NULL with no default, so callers of insert must supply all eight
         * values or SQLite rejects the row and insert returns null.
         */
        private void createAlarmTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS alarm ("
                    + "_id INTEGER PRIMARY KEY, "

                    + "alarm_hour INTEGER NOT NULL, "
                    + "alarm_minute INTEGER NOT NULL, "
                    + "epochtime INTEGER NOT NULL, "
                    + "repeat INTEGER NOT NULL, "
                    + "enable INTEGER NOT NULL, "
                    + "label TEXT NOT NULL, "
                    + "alarm_index INTEGER NOT NULL, "
                    + "status INTEGER NOT NULL "

                    + ");"
            );
        }

        /**
         * Each instance points at its alarm through alarm_id; the cascade clauses take effect only
         * while SQLite foreign keys are switched on for the connection.
         */
        private void createAlarmInstanceTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS instances ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "year INTEGER NOT NULL, "
                    + "month INTEGER NOT NULL, "
                    + "day INTEGER NOT NULL, "
                    + "hour INTEGER NOT NULL, "
                    + "minutes INTEGER NOT NULL, "
                    + "label TEXT NOT NULL, "
                    + "alarm_state INTEGER NOT NULL, "
                    + "alarm_id INTEGER REFERENCES "
                    + "alarm(_id)"
                    + " ON UPDATE CASCADE ON DELETE CASCADE" + ");"
            );
        }

        /**
         * The composite key (epochtime, type) allows one value per type per timestamp, so a second
         * sample with the same pair fails on insert; bulkInsert counts on this to skip duplicates.
         */
        private void createHealthDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS healthdata ("
                    + "epochtime BIGINT NOT NULL, "
                    + "type INTEGER NOT NULL, "
                    + "value INTEGER NOT NULL,"
                    + "sent INTEGER DEFAULT 0,"
                    + "status INTEGER DEFAULT 0,"
                    + "PRIMARY KEY (epochtime,type)"
                    + ");"
            );
        }

        /**
         * Created only in onCreate; no upgrade step touches it.
         */
        private void createBugReportTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS bugreport ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "epochtime BIGINT NOT NULL, "
                    + "log TEXT NOT NULL"
                    + ");"
            );
        }

        // Add content provider SP table.
        private void createCPSPTable(SQLiteDatabase db) {
            // Name is UNIQUE, so each setting name appears at most once; writers must update an
            // existing name rather than insert it again.
            db.execSQL("CREATE TABLE IF NOT EXISTS contentprovider_sp ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "contentprovider_sp_name TEXT NOT NULL UNIQUE, "
                    + "contentprovider_sp_value_int INTEGER NOT NULL, "
                    + "contentprovider_sp_string TEXT NOT NULL, "
                    + "contentprovider_sp_stringII TEXT NOT NULL, "
                    + "contentprovider_sp_float FLOAT NOT NULL"
                    + ");"
            );
        }

        // Add workout data table
        private void createWorkoutDataTable(SQLiteDatabase db) {
            // Key (type, time_start, time_end) identifies one workout file record; inserting the
            // same triple twice fails.
            db.execSQL("CREATE TABLE IF NOT EXISTS workout ("
                    + "type TEXT NOT NULL, "
                    + "time_start INTEGER NOT NULL, "
                    + "time_end INTEGER NOT NULL, "
                    + "file_url TEXT NOT NULL, "
                    + "sent INTEGER NOT NULL, "
                    + "file_in_dir INTEGER NOT NULL, "
                    + "PRIMARY KEY (type,time_start,time_end)"
                    + ");"
            );
        }

        // Add Log Table
        private void createLogTable(SQLiteDatabase db) {
            // Epochtime is stored as TEXT here, unlike the BIGINT used in healthdata and
            // bugreport, so callers sorting on it get text ordering.
            db.execSQL("CREATE TABLE IF NOT EXISTS logTable ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "logType TEXT NOT NULL, "
                    + "epochtime TEXT NOT NULL, "
                    + "raw TEXT NOT NULL, "
                    + "types TEXT NOT NULL, "
                    + "desc TEXT NOT NULL"
                    + ");"
            );
        }

        // Backup previous content provider SP table then create a new one.
        private void updateSPCPTable(SQLiteDatabase db) {
            // Reads every old row into memory, drops the table, recreates it with the current
            // columns and reinserts the rows, so the new NOT NULL stringII column gets a value for
            // each carried-over row.
            Log.d(TAG, "updateSPCPTable");
            // Selecting all columns lets the loop read whichever columns the old table has, looked
            // up by name rather than position.
            Cursor c = db.rawQuery("select * from contentprovider_sp", null);
            ArrayList<CustomizeType.SPCPStruct> spcplist = new ArrayList<CustomizeType.SPCPStruct>();
            // With no rows the list stays empty and the table is simply recreated empty below.
            if ((c == null) || (c.getCount() <= 0)) {
                // no data in table
            } else {
                // moveToFirst returns false only for an empty cursor, which the count check above
                // has already ruled out.
                if (c.moveToFirst()) {
                    do {
                        String name = c.getString(c.getColumnIndex(BLEDBConstants.ContentProviderSPColumns.CPSP_NAME));
                        int value_int = c.getInt(c.getColumnIndex(BLEDBConstants.ContentProviderSPColumns.CPSP_VALUE_INT));
                        String value_string = c.getString(c.getColumnIndex(BLEDBConstants.ContentProviderSPColumns.CPSP_VALUE_STRING));
                        // Tables from before version 5 have no stringII column.
                        int stringIIIndex = c.getColumnIndex(BLEDBConstants.ContentProviderSPColumns.CPSP_VALUE_STRINGII);
                        String value_stringII = stringIIIndex < 0 ? "" : c.getString(stringIIIndex);
                        float value_float = c.getFloat(c.getColumnIndex(BLEDBConstants.ContentProviderSPColumns.CPSP_VALUE_FLOAT));
                        CustomizeType.SPCPStruct spcpStruct = new CustomizeType.SPCPStruct(name, value_int, value_string, value_stringII, value_float);
                        Log.d(TAG, "updateSPCPTable: name:" + name + " value_int:" + value_int + " value_string" + value_string + "value_stringII" + value_stringII + " value_float:" + value_float);
                        spcplist.add(spcpStruct);
                    } while (c.moveToNext());
                }
                c.close();
            }
            // delete table
            db.execSQL("DROP TABLE IF EXISTS contentprovider_sp");
            // create table
            createCPSPTable(db);
            // Rows are inserted one at a time in their original order; _id is not copied, so
            // SQLite assigns fresh ids starting from 1.
            if ((spcplist != null) && (spcplist.size() > 0)) {
                for (int i = 0; i < spcplist.size(); i++) {
                    ContentValues insertValues = new ContentValues();
                    insertValues.put(BLEDBConstants.ContentProviderSPColumns.CPSP_NAME, spcplist.get(i).getSPCPName());
                    insertValues.put(BLEDBConstants.ContentProviderSPColumns.CPSP_VALUE_INT, spcplist.get(i).getSPCPValueInt());
                    insertValues.put(BLEDBConstants.ContentProviderSPColumns.CPSP_VALUE_STRING, spcplist.get(i).getSPCPValueString());
                    insertValues.put(BLEDBConstants.ContentProviderSPColumns.CPSP_VALUE_STRINGII, spcplist.get(i).getSPCPValueStringII());
                    insertValues.put(BLEDBConstants.ContentProviderSPColumns.CPSP_VALUE_FLOAT, spcplist.get(i).getSPCPValueFloat());
                    db.insert(BLEDBConstants.ContentProviderSPColumns.TABLE_NAME, null, insertValues);
                }
            }
        }
    }

    /**
     * Unmatched URIs return NO_MATCH, which the data methods send to their default branch and
     * getType rejects with an exception.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Codes are grouped by hundreds per table, with the single-row variant one above its
     * collection code, e.g. ALARM_INFO 200 and ALARM_ID_INFO 201.
     */
    private static final int DEVICE_INFO = 100;

    private static final int ALARM_INFO = 200;
    private static final int ALARM_ID_INFO = 201;

    private static final int ALARM_INSTANCES_INFO = 210;
    private static final int ALARM_INSTANCES_ID_INFO = 211;

    private static final int HEALTH_DATA = 300;
    /**
     * Shares the healthdata path prefix but has its own code so query can run the selection string
     * as a full SQL statement.
     */
    private static final int HEALTH_DATA_RAWQUERY = HEALTH_DATA + 1;

    private static final int BUG_REPORTDATA = 500;

    // Add content provider SP table.
    private static final int CPSP = 700;

    // Add workout data table
    private static final int WORKOUT_DATA = 800;

    // Add logTable
    private static final int LOG_DATA = 1000;

    static {
        // Registration happens once when the class loads, before any provider instance can receive
        // a request.
        sUriMatcher.addURI(BLEDBConstants.AUTHORITY, BLEDBConstants.DeviceInfoColumns.TABLE_NAME, DEVICE_INFO);

        sUriMatcher.addURI(BLEDBConstants.AUTHORITY, BLEDBConstants.AlarmColumns.TABLE_NAME, ALARM_INFO); //content://com.galdador.android.liquidlife.db.DbContentProvider/alarm
        // The "#" wildcard matches only a numeric segment, so "alarm/12" gives ALARM_ID_INFO while
        // "alarm/abc" gives NO_MATCH.
        sUriMatcher.addURI(BLEDBConstants.AUTHORITY, "alarm/#", ALARM_ID_INFO); //content://com.galdador.android.liquidlife.db.DbContentProvider/alarm/#

        sUriMatcher.addURI(BLEDBConstants.AUTHORITY, "instances", ALARM_INSTANCES_INFO); //content://com.galdador.android.liquidlife.db.DbContentProvider/instances
        sUriMatcher.addURI(BLEDBConstants.AUTHORITY, "instances/#", ALARM_INSTANCES_ID_INFO); //content://com.galdador.android.liquidlife.db.DbContentProvider/instances/#

        sUriMatcher.addURI(BLEDBConstants.AUTHORITY, BLEDBConstants.HealthDataColumns.TABLE_NAME, HEALTH_DATA);
        // "rawQuery" is a literal segment, so only the exact path "healthdata/rawQuery" selects
        // this code.
        sUriMatcher.addURI(BLEDBConstants.AUTHORITY, "healthdata/rawQuery", HEALTH_DATA_RAWQUERY);

        sUriMatcher.addURI(BLEDBConstants.AUTHORITY, BLEDBConstants.BugReportColumns.TABLE_NAME, BUG_REPORTDATA);

        // Add content provider SP table.
        sUriMatcher.addURI(BLEDBConstants.AUTHORITY, BLEDBConstants.ContentProviderSPColumns.TABLE_NAME, CPSP);
        // Add workout data table
        sUriMatcher.addURI(BLEDBConstants.AUTHORITY, BLEDBConstants.WorkoutColumns.TABLE_NAME, WORKOUT_DATA);

        // Add logTable
        sUriMatcher.addURI(BLEDBConstants.AUTHORITY, BLEDBConstants.LogTableColumns.TABLE_NAME, LOG_DATA);
    }

    /**
     * Only creates objects; the helper does not open or upgrade the database until the first
     * getReadableDatabase or getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {

        // getContext() is valid here because the system attaches the context before calling
        // onCreate.
        mDbHelper = new DbHelper(getContext());
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        return false;
    }

    /**
     * Reads and writes single keys of the default SharedPreferences: method picks the action, arg
     * names the value type, and extras carries "KEY", "VALUE" and "DEFAULT". The result is always
     * a Bundle, empty unless GET or CURRENT put something in it. Extras must not be null because
     * the key is read from it before the switch.
     */
    @Nullable
    @Override
    public Bundle call(String method, String arg, Bundle extras) {

        Bundle result = new Bundle();
        // A missing key becomes the empty string, so a call without "KEY" reads or writes the
        // preference named "".
        String key = extras.getString("KEY", "");
        SharedPreferences.Editor editor;

        // Switching on a String uses equals, so method must be non-null and match one of the names
        // exactly, case included.
        switch (method) {
            // Example: arg "int" with VALUE 5 and KEY "goal" stores goal=5; an unknown arg puts
            // nothing but still commits the empty edit.
            case "SET":
                editor = mSharedPreferences.edit();
                if ("int".equals(arg)) {
                    editor.putInt(key, extras.getInt("VALUE"));
                }
                else if ("string".equals(arg)) {
                    editor.putString(key, extras.getString("VALUE"));
                }
                else if ("boolean".equals(arg)) {
                    editor.putBoolean(key, extras.getBoolean("VALUE"));
                }
                else if ("float".equals(arg)) {
                    editor.putFloat(key, extras.getFloat("VALUE"));
                }
                else if ("long".equals(arg)) {
                    editor.putLong(key, extras.getLong("VALUE"));
                }
                // commit() writes to disk synchronously, so the change is persisted before call()
                // returns to the caller.
                editor.commit();
                break;
            // Example: arg "float", KEY "w" absent, DEFAULT 1.5 gives VALUE 1.5 in the result;
            // each type branch breaks so only one lookup runs.
            case "GET":
                if ("int".equals(arg)) {
                    result.putInt("VALUE", mSharedPreferences.getInt(key, extras.getInt("DEFAULT")));
                    break;
                }
                if ("string".equals(arg)) {
                    result.putString("VALUE", mSharedPreferences.getString(key, extras.getString("DEFAULT")));
                    break;
                }
                if ("boolean".equals(arg)) {
                    result.putBoolean("VALUE", mSharedPreferences.getBoolean(key, extras.getBoolean("DEFAULT")));
                    break;
                }
                if ("float".equals(arg)) {
                    result.putFloat("VALUE", mSharedPreferences.getFloat(key, extras.getFloat("DEFAULT")));
                    break;
                }
                if ("long".equals(arg)) {
                    result.putLong("VALUE", mSharedPreferences.getLong(key, extras.getLong("DEFAULT")));
                }
                // An arg matching none of the five types leaves result empty, so callers must
                // check containsKey("VALUE") before reading it.
                break;
            // Removes only the named key; other preferences are untouched.
            case "REMOVE_KEY":
                editor = mSharedPreferences.edit();
                editor.remove(key);
                editor.commit();
                break;
            // Clears every key in the default preferences file, including ones this provider never
            // wrote.
            case "REMOVE_ALL":
                editor = mSharedPreferences.edit();
                editor.clear();
                editor.commit();
                break;
            // Hands the whole request to HealthCurrentData, whose returned Bundle replaces the
            // empty result.
            case "CURRENT":
                result = CustomizeType.HealthCurrentData.handleCPOperation(getContext(), mSharedPreferences, arg, extras);
                break;
            default:
                break;
        }

        // Returned for every method name, including unrecognised ones, which simply get the empty
        // Bundle.
        return result;
    }

    /**
     * Reports "dir" types for collection URIs and "item" types for the numeric single-row alarm
     * and instance URIs; the raw-query path reports the same type as the healthdata collection.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)){
            case DEVICE_INFO:
                return "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.deviceinfo";
            case ALARM_INFO:
                return "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.alarminfo";
            case ALARM_ID_INFO:
                return "vnd.android.cursor.item/vnd.com.acer.bumper.companionapp.alarminfo";
            case ALARM_INSTANCES_INFO:
                return "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.instances";
            case ALARM_INSTANCES_ID_INFO:
                return "vnd.android.cursor.item/vnd.com.acer.bumper.companionapp.instances";
            case HEALTH_DATA:
            case HEALTH_DATA_RAWQUERY:
                return "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.healthdata";
            case BUG_REPORTDATA:
                return "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.bugreportdata";
            // Add content provider SP table.
            case CPSP:
                return "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.contentprovider_sp";
            // Add workout data table
            case WORKOUT_DATA:
                return "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.workoutdata";
            // Add logTable
            case LOG_DATA:
                return "vnd.android.cursor.dir/vnd.com.acer.bumper.companionapp.logtable";
            // Unlike the data methods, which fall back to the first path segment, an unmatched URI
            // here throws.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Returns the table's content URI with the new row id appended and notifies observers of that
     * row URI; returns null when SQLite reports a failed insert, for example a duplicate key or a
     * missing NOT NULL value.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The helper caches its database, so repeated calls return the same open instance rather
        // than reopening the file.
        mSqliteDb = mDbHelper.getWritableDatabase();

        long id = 0;
        String nullColumnHack = null;
        Uri returnContentUri = null;

        switch (sUriMatcher.match(uri)) {
            case ALARM_INFO:
                id = mSqliteDb.insert(BLEDBConstants.AlarmColumns.TABLE_NAME, nullColumnHack, values);
                returnContentUri = BLEDBConstants.AlarmInfo.CONTENT_URI;
                break;
            case ALARM_INSTANCES_INFO:
                id = mSqliteDb.insert("instances", nullColumnHack, values);
                returnContentUri = DbTableAlarmInstance.CONTENT_URI;
                break;
            case HEALTH_DATA:
                id = mSqliteDb.insert(BLEDBConstants.HealthDataColumns.TABLE_NAME, nullColumnHack, values);
                returnContentUri = BLEDBConstants.HealthData.CONTENT_URI;
                break;
            case BUG_REPORTDATA:
                id = mSqliteDb.insert(BLEDBConstants.BugReportColumns.TABLE_NAME, nullColumnHack, values);
                returnContentUri = BLEDBConstants.BugReportData.CONTENT_URI;
                break;
            // Add content provider SP table.
            case CPSP:
                id = mSqliteDb.insert(BLEDBConstants.ContentProviderSPColumns.TABLE_NAME, nullColumnHack, values);
                returnContentUri = BLEDBConstants.ContentProviderSP.CONTENT_URI;
                break;
            // Add workout data table
            case WORKOUT_DATA:
                id = mSqliteDb.insert(BLEDBConstants.WorkoutColumns.TABLE_NAME, nullColumnHack, values);
                returnContentUri = BLEDBConstants.WorkoutData.CONTENT_URI;
                break;
            // Add logTable
            case LOG_DATA:
                id = mSqliteDb.insert(BLEDBConstants.LogTableColumns.TABLE_NAME, nullColumnHack, values);
                returnContentUri = BLEDBConstants.LogTable.CONTENT_URI;
                break;
            default:
                id = mSqliteDb.insert(uri.getPathSegments().get(0), null, values);
                returnContentUri = uri;
                break;
        }

        // SQLiteDatabase.insert returns -1 on failure and otherwise the rowid, which is positive;
        // tables without an _id column such as healthdata still have an implicit rowid.
        if (id > 0) {
            Uri insertedUri = ContentUris.withAppendedId(returnContentUri, id);
            getContext().getContentResolver().notifyChange(insertedUri, null);
            return insertedUri;
        } else {
            return null;
        }
    }

    /**
     * Returns how many rows the caller should treat as stored. Healthdata skips failing rows and
     * counts only the ones inserted, bugreport inserts all rows or none, and device-info and alarm
     * URIs return 0 without writing anything.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        mSqliteDb = mDbHelper.getWritableDatabase();

        long newID = 0;
        int numValues = 0;

        switch (sUriMatcher.match(uri)) {
            // These codes are accepted but do nothing here, so numValues stays 0.
            case DEVICE_INFO:
                break;
            case ALARM_INFO:
                break;
            // One transaction around the whole loop makes the batch a single commit, which is much
            // faster than committing each row separately.
            case HEALTH_DATA:
                mSqliteDb.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        try {
                            // insertOrThrow raises on a constraint failure instead of returning
                            // -1, so a duplicate (epochtime, type) lands in the catch below.
                            newID = mSqliteDb.insertOrThrow(BLEDBConstants.HealthDataColumns.TABLE_NAME, null, cv);
                            if (newID > 0) {
                                numValues++;
                            }
                        } catch (Exception e) {
                            // The row is logged and skipped while the transaction stays open.
                            // Example: 5 rows with 2 duplicates commits 3 rows and returns 3.
                            Log.e(TAG, "Insert health data failed!", e);
                            continue;
                        }
                    }
                    // Marked successful after the loop even if some rows failed, so the rows that
                    // did insert are kept when the transaction ends.
                    mSqliteDb.setTransactionSuccessful();
                    getContext().getContentResolver().notifyChange(uri, null);
                } finally {
                    mSqliteDb.endTransaction();
                }
                break;
            // Has no per-row catch: the first failing row throws out of the loop, endTransaction
            // then rolls back every row of the batch and the exception reaches the caller.
            case BUG_REPORTDATA:
                mSqliteDb.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        // A returned id of 0 or less is also treated as failure, so the rollback
                        // path covers both a thrown error and a bad return value.
                        long rowID = mSqliteDb.insertOrThrow(BLEDBConstants.BugReportColumns.TABLE_NAME, null, cv);
                        if (rowID <= 0) {
                            throw new SQLException("Failed to insert row into " + uri);
                        }
                    }
                    // Reached only when every row went in, which is why the count can be set to
                    // values.length.
                    mSqliteDb.setTransactionSuccessful();
                    getContext().getContentResolver().notifyChange(uri, null);
                    numValues = values.length;
                } finally {
                    mSqliteDb.endTransaction();
                }
                break;
            // Like the healthdata branch, a failing row is logged and skipped while the rest of
            // the batch is still committed.
            case WORKOUT_DATA:
                mSqliteDb.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        try {
                            newID = mSqliteDb.insertOrThrow(BLEDBConstants.WorkoutColumns.TABLE_NAME, null, cv);
                            if (newID > 0) {
                                numValues++;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Insert health data failed!", e);
                            continue;
                        }
                    }
                    mSqliteDb.setTransactionSuccessful();
                    getContext().getContentResolver().notifyChange(uri, null);
                    numValues = values.length;
                } finally {
                    mSqliteDb.endTransaction();
                }
                break;
            default:
                break;
        }
        return numValues;
    }

    /**
     * Returns the number of rows removed and notifies observers of the given URI after every call,
     * even when nothing was deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        mSqliteDb = mDbHelper.getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case ALARM_INFO:
                count = mSqliteDb.delete(BLEDBConstants.AlarmColumns.TABLE_NAME, selection, selectionArgs);
                break;
            case ALARM_ID_INFO:
                String alarmId = uri.getLastPathSegment();
                // Example: uri alarm/5 with selection "enable=1" gives "_id=5 AND (enable=1)"; the
                // parentheses keep an OR in the caller's clause from reaching rows other than 5.
                String selectStr = TextUtils.isEmpty(selection) ? "_id=" + alarmId :
                        "_id=" + alarmId + " AND (" + selection + ")";
                count = mSqliteDb.delete(BLEDBConstants.AlarmColumns.TABLE_NAME, selectStr, selectionArgs);
                break;
            case ALARM_INSTANCES_INFO:
                count = mSqliteDb.delete("instances", selection, selectionArgs);
                break;
            case ALARM_INSTANCES_ID_INFO:
                String alarmInstancesId = uri.getLastPathSegment();
                String selectToStr = TextUtils.isEmpty(selection) ? "_id=" + alarmInstancesId :
                        "_id=" + alarmInstancesId + " AND (" + selection + ")";
                count = mSqliteDb.delete("instances", selectToStr, selectionArgs);
                break;
            case HEALTH_DATA:
                count = mSqliteDb.delete(BLEDBConstants.HealthDataColumns.TABLE_NAME, selection, selectionArgs);
                break;
            case BUG_REPORTDATA:
                count = mSqliteDb.delete(BLEDBConstants.BugReportColumns.TABLE_NAME, selection, selectionArgs);
                break;
            // Add workout data table
            case WORKOUT_DATA:
                count = mSqliteDb.delete(BLEDBConstants.WorkoutColumns.TABLE_NAME, selection, selectionArgs);
                break;
            // Add logTable
            case LOG_DATA:
                count = mSqliteDb.delete(BLEDBConstants.LogTableColumns.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                count = mSqliteDb.delete(uri.getPathSegments().get(0), selection, selectionArgs);
                break;
        }
        // Notifies on the URI as passed, so observers registered on a collection URI see deletes
        // made through it.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Builds each table's query with SQLiteQueryBuilder and sets a notification URI on the cursor
     * so loaders and observers requery when notifyChange is called on that URI; every branch
     * except the raw-query one and the fallback goes through the builder.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        mSqliteDb = mDbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c = null;

        switch (sUriMatcher.match(uri)) {
            case DEVICE_INFO:
                qb.setTables(BLEDBConstants.DeviceInfoColumns.TABLE_NAME);
                qb.setProjectionMap(BLEDBConstants.sDeviceInfoProjectionMap);
                // The where clause is fixed to the single placeholder row, so any caller selection
                // is ignored and the cursor has at most one row.
                c = qb.query(mSqliteDb, projection, "_id=1", selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case ALARM_INFO:
                qb.setTables(BLEDBConstants.AlarmColumns.TABLE_NAME);
                // With a projection map set, the builder accepts only columns listed in the map
                // and throws for any other requested column.
                qb.setProjectionMap(BLEDBConstants.sAlarmProjectionMap);
                c = qb.query(mSqliteDb, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case ALARM_ID_INFO:
                qb.setTables(BLEDBConstants.AlarmColumns.TABLE_NAME);
                // The two appendWhere calls join into "_id=<segment>", which the builder then ANDs
                // with the caller's selection.
                qb.appendWhere("_id=");
                qb.appendWhere(uri.getLastPathSegment());
                c = qb.query(mSqliteDb, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case ALARM_INSTANCES_INFO:
                qb.setTables("instances");
                c = qb.query(mSqliteDb, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case ALARM_INSTANCES_ID_INFO:
                qb.setTables("instances");
                qb.appendWhere("_id=");
                qb.appendWhere(uri.getLastPathSegment());
                c = qb.query(mSqliteDb, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case HEALTH_DATA:
                qb.setTables(BLEDBConstants.HealthDataColumns.TABLE_NAME);
                c = qb.query(mSqliteDb, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case HEALTH_DATA_RAWQUERY:
                c = mSqliteDb.rawQuery(selection, selectionArgs);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case BUG_REPORTDATA:
                qb.setTables(BLEDBConstants.BugReportColumns.TABLE_NAME);
                qb.setProjectionMap(BLEDBConstants.sBugReportDataProjectionMap);
                c = qb.query(mSqliteDb, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Add content provider SP table.
            case CPSP:
                qb.setTables(BLEDBConstants.ContentProviderSPColumns.TABLE_NAME);
                qb.setProjectionMap(BLEDBConstants.sCPSPDayProjectionMap);
                c = qb.query(mSqliteDb, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Add workout data table
            case WORKOUT_DATA:
                qb.setTables(BLEDBConstants.WorkoutColumns.TABLE_NAME);
                c = qb.query(mSqliteDb, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Uses the first path segment as the table name and sets no notification URI, so
            // cursors from this path, including logTable queries, are not refreshed by
            // notifyChange.
            default:
                c = mSqliteDb.query(uri.getPathSegments().get(0), projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;

        }
        return c;
    }

    /**
     * Returns the number of rows changed. Single-row alarm and instance URIs match only on the id
     * from the path and ignore selection, and device-info updates are restricted to the _id=1 row.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        mSqliteDb = mDbHelper.getWritableDatabase();
        int count = 0;
        String alarmId;
        String alarmInstancesId;

        ContentValues initialValues;

        switch (sUriMatcher.match(uri)) {
            case DEVICE_INFO:
                // Device info is kept as one row with _id 1, so every update is limited to that
                // row.
                String mSelection = "_id=" + 1;

                if (values != null) {
                    initialValues = new ContentValues(values);
                } else {
                    initialValues = new ContentValues();
                }

                // Example: selection null gives "_id=1"; selection "model_number=?" gives
                // "model_number=? AND _id=1".
                selection = selectionBuilder(selection, mSelection);

                count = mSqliteDb.update(BLEDBConstants.DeviceInfoColumns.TABLE_NAME, initialValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case ALARM_ID_INFO:
                alarmId = uri.getLastPathSegment();
                // Only the id from the path selects the row; the caller's selection and
                // selectionArgs are not used.
                count = mSqliteDb.update(BLEDBConstants.AlarmColumns.TABLE_NAME, values, "_id=" + alarmId, null);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case ALARM_INSTANCES_ID_INFO:
                alarmInstancesId = uri.getLastPathSegment();
                count = mSqliteDb.update("instances", values, "_id=" + alarmInstancesId, null);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case HEALTH_DATA:
                // Copying into a new ContentValues turns a null argument into an empty set instead
                // of passing null to SQLiteDatabase.update.
                if (values != null) {
                    initialValues = new ContentValues(values);
                } else {
                    initialValues = new ContentValues();
                }
                count = mSqliteDb.update(BLEDBConstants.HealthDataColumns.TABLE_NAME, initialValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            // Add content provider SP table.
            case CPSP:
                if (values != null) {
                    initialValues = new ContentValues(values);
                } else {
                    initialValues = new ContentValues();
                }
                count = mSqliteDb.update(BLEDBConstants.ContentProviderSPColumns.TABLE_NAME, initialValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            // Add workout data table
            case WORKOUT_DATA:
                if (values != null) {
                    initialValues = new ContentValues(values);
                } else {
                    initialValues = new ContentValues();
                }
                count = mSqliteDb.update(BLEDBConstants.WorkoutColumns.TABLE_NAME, initialValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            default:
                count = mSqliteDb.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
                break;
        }
        return count;
    }

    // Joins two where clauses with AND, dropping the AND if either is empty
    private String selectionBuilder(String s1, String s2){
        // The separator is cleared as soon as either side is empty, so no dangling AND is
        // produced.
        String right = " AND ";

        // Example: ("", "_id=1") gives "_id=1", and ("a=1", "") gives "a=1".
        if (TextUtils.isEmpty(s1)){
            s1 = "";
            right = "";
        }
        if (TextUtils.isEmpty(s2)){
            s2 = "";
            right = "";
        }
        // Example: ("a=1", "_id=1") gives "a=1 AND _id=1"; both empty gives "".
        return s1 + right + s2;
    }

    private String correctWhereString(String where){
        return  "'" + where + "'";
    }
}
