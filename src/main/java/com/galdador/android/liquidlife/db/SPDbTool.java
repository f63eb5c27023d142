/*
 * Stores small named settings as rows in a content provider table, where each row holds a name
 * plus one int, one float and two string columns. Each nested class owns one key (its NAME) and
 * wraps the reads and writes on that row. Every accessor first queries the row by name. If the row
 * exists, it reads or updates only the columns it needs; if not, it inserts a complete row with
 * defaults. The getters for debug mode, address, soft ID, pair step and last connection insert a
 * default row when none exists, while the time zone getters return null instead. Methods are
 * synchronized on their own nested class, so calls for one key run one at a time, but calls for
 * different keys do not block each other.
 */
package com.galdador.android.liquidlife.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galdador.android.liquidlife.ble.CustomizeType;

import java.util.Calendar;

/**
 * Class: SPDbTool.java
 * </p>
 * Note: 
 * 本 class 是利用 "Content Provider" 進行資料的存取
 */
public class SPDbTool {
    /**
     * Log tag for every message below; it is the simple class name.
     */
    private static final String TAG = SPDbTool.class.getSimpleName();

    /**
     * Key column: every where clause in the nested classes matches this column against the class's
     * NAME.
     */
    private static final String CPSP_NAME       = "contentprovider_sp_name";
    /**
     * Integer value column, read by the debug mode, pair step and time zone index accessors; the
     * remaining keys store 0 here.
     */
    private static final String CPSP_VALUE_INT  = "contentprovider_sp_value_int";
    /**
     * Float value column; no accessor shown reads it, but every insert writes 0.0F so new rows
     * have every value column set.
     */
    private static final String CPSP_VALUE_FLOAT  = "contentprovider_sp_float";
    /**
     * First string column, holding the address, soft ID, timestamp or time zone depending on the
     * key.
     */
    private static final String CPSP_VALUE_STRING  = "contentprovider_sp_string";
    /**
     * Second string column, used only by the time zone keys for the display name; all other
     * inserts write an empty string.
     */
    private static final String CPSP_VALUE_STRINGII  = "contentprovider_sp_stringII";
    /**
     * All accessors share this URI, so the keys are rows of one table that differ only by the name
     * column.
     */
    private static final Uri    CONTENT_URI    = BLEDBConstants.ContentProviderSP.CONTENT_URI;
    /**
     * Reads find columns by name with getColumnIndex on the returned cursor, so this projection
     * must include the value columns read below.
     */
    private static final String[] PROJECTION    = BLEDBConstants.ContentProviderSP.PROJECTION;
    
//==============================================================================================================================
    /**
     * BLE Debug Mode (TSP)<br>
     * Key: DebugModeTSP
     * <br>
     * Value:<br>
     * 0: not in debug mode<br>
     * 1: in debug mode<br>
     */
    public static final class DebugModeTSP {
        /**
         * Key text, placed inside single quotes in the where clause, so it must not contain a
         * quote character.
         */
        public static final String NAME = "DebugModeTSP";
        
        /**
         * Returns true only when the stored int is exactly 1; 0 or any other value such as 2 gives
         * false. If no row exists, it inserts one with 0 and returns false, so the first read
         * creates the row that setDebugModeTSP later updates.
         */
        public synchronized static boolean getDebugModeTSP(Context context) {
            boolean isEnable = false;
            int isEnableInt = 0;
            
            // Builds the selection contentprovider_sp_name = 'DebugModeTSP'; the same text is
            // built in the setter so both address the same row.
            String where = CPSP_NAME +" = '"+NAME+"'";                
            
            ContentResolver resolver = context.getContentResolver();
            // No selection arguments or sort order; the provider may return null, which is handled
            // the same way as an empty result.
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);
            
            // On a fresh cursor moveToNext moves to the first row; only that first matching row is
            // read, even if several rows share the name.
            if (cur != null && cur.moveToNext()) {
                // query:
                isEnableInt = cur.getInt(cur.getColumnIndex(CPSP_VALUE_INT));
                // Closed right after the read, before logging and mapping, so this branch does not
                // need to close it again.
                cur.close();
                
                Log.d(TAG, "DebugModeTSP-query:"+isEnableInt);
                
                // Converts the stored int back to the boolean the setter wrote as 1 or 0.
                if(isEnableInt == 1) {
                    isEnable = true;
                } else {
                    isEnable = false;
                }
            } else {
                // insert:
                ContentValues contentValues = new ContentValues();
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, 0); //0: release-mode, 1: debug-mode
                contentValues.put(CPSP_VALUE_STRING, ""); 
                contentValues.put(CPSP_VALUE_STRINGII, ""); 
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                // The cursor can be non-null but empty here, so it is closed whenever one was
                // returned.
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "DebugModeTSP-insert:"+isEnableInt);
                
                // A missing row counts as not enabled, matching the 0 just inserted.
                isEnable = false;
            }
            
            return isEnable;
        } // end of "getDebugModeTSP"
        
        /**
         * Stores true as 1 and false as 0. An existing row gets only its int column changed;
         * otherwise a complete row is inserted with the new value, so calling this before any get
         * is fine.
         */
        public synchronized static void setDebugModeTSP(Context context, boolean isEnable) {
            int isEnableInt = 0;
            
            if(isEnable) {
                isEnableInt = 1;
            } else {
                isEnableInt = 0;
            }
            
            // Same selection text as the getter; it is used for both the query and the update.
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch: only the int column is put, so the other columns of the existing row
            // keep their values.
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_INT, isEnableInt);

                // Cursor is closed before the update, so no result set is held while the provider
                // writes.
                cur.close();
                // The update applies to every row whose name matches, not only the first one the
                // query saw.
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "DebugModeTSP-update:"+isEnableInt);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, isEnableInt); //0: release-mode, 1: debug-mode
                contentValues.put(CPSP_VALUE_STRING, ""); 
                contentValues.put(CPSP_VALUE_STRINGII, ""); 
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "DebugModeTSP-insert:"+isEnableInt);
            }
        } // end of "setDebugModeTSP"
    } // end of "DebugModeTSP"

//==============================================================================================================================
    /**
     * BLE-Address
     */
    public static final class BLEAddressSP {
        /**
         * Key of the row whose first string column holds the device address.
         */
        public static final String NAME = "BLE_Address";

        /**
         * Returns the stored address, or null when the row is missing or holds an empty string, so
         * callers cannot tell an absent row from a cleared one. On the first call with no row it
         * inserts one with an empty address, and later calls read that row and still return null.
         */
        public synchronized static String getBLEAddressSP(Context context) {
            String result = "";

            // Selection text matching only the address row by its name.
            String where = CPSP_NAME +" = '"+NAME+"'";                
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);
            
            if (cur != null && cur.moveToNext()) {
                // query:
                result = cur.getString(cur.getColumnIndex(CPSP_VALUE_STRING));
                cur.close();
                
                Log.d(TAG, "BLEAddressSP-getBLEAddressSP-query:"+result);
                
                // an empty address is reported as null
                if(result.equals("")) {
                    result = null;
                }
            } else {
                // insert:
                ContentValues contentValues = new ContentValues();
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, 0);
                // result is still the initial empty string here, so the inserted row holds "" and
                // a later get maps it to null.
                contentValues.put(CPSP_VALUE_STRING, result); 
                contentValues.put(CPSP_VALUE_STRINGII, ""); 
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "BLEAddressSP-getBLEAddressSP-insert null");
                
                // Reported as null to match the read path for an empty address.
                result = null;
            }
            
            return result;
        } // end of getBLEAddressSP
        
        /**
         * Writes deviceAddress as given. An existing row has only its string column replaced;
         * otherwise a full row is inserted. Passing "" has the same effect as clearBLEAddressSP.
         */
        public synchronized static void setBLEAddressSP(Context context, String deviceAddress) {
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch: only the string column changes, so the row's int and float keep their
            // values.
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_STRING, deviceAddress); 

                cur.close();
                // Uses the same where text as the query, so it hits the row just found.
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "BLEAddressSP-setBLEAddressSP-update:"+deviceAddress);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, 0);
                // Insert branch stores the given address together with default values for the
                // other columns.
                contentValues.put(CPSP_VALUE_STRING, deviceAddress); 
                contentValues.put(CPSP_VALUE_STRINGII, ""); 
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "BLEAddressSP-setBLEAddressSP-insert:"+deviceAddress);
            }
        } // end of setBLEAddressSP
        
        /**
         * Clears the address by writing an empty string rather than deleting the row.
         * getBLEAddressSP then returns null for it. If no row exists, it inserts one with the
         * empty address.
         */
        public synchronized static void clearBLEAddressSP(Context context) {
            String deviceAddress = "";
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch: same flow as setBLEAddressSP with deviceAddress fixed to "".
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_STRING, deviceAddress); 

                cur.close();
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "BLEAddressSP-clearBLEAddressSP-update:"+deviceAddress);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, 0);
                // Insert branch writes the empty address, so the key row exists after a clear even
                // when it did not before.
                contentValues.put(CPSP_VALUE_STRING, deviceAddress); 
                contentValues.put(CPSP_VALUE_STRINGII, ""); 
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "BLEAddressSP-clearBLEAddressSP-insert:"+deviceAddress);
            }
        } // end of clearBLEAddressSP
    } // end of "BLEAddressSP"
    
//==============================================================================================================================
    /**
     * BLE-SoftID<br>
     * <br>
     * Key: BLE_SoftID<br>
     * <br>
     * Value:<br>
     * SoftID<br>
     * ex: ""; < none
     * <br>
     *
     */
    public static final class BLESoftIDSP {
        /**
         * Key of the row whose first string column holds the soft ID.
         */
        public static final String NAME = "BLE_SoftID";

        /**
         * by BLESoftIDSP<br>
         * <br>
         *
         * @param [context] {context to getContext()}<br>
         * @return [String] {softID}<br>
         */
        public synchronized static String getBLESoftIDSP(Context context) {
            // Returns the stored soft ID. Unlike the address getter it never maps "" to null: a
            // missing row is inserted with "" and "" is returned.
            String result = "";

            String where = CPSP_NAME +" = '"+NAME+"'";                
            
            ContentResolver resolver = context.getContentResolver();
            // Same query shape as every other accessor: select by name, default projection, no
            // arguments or ordering.
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);
            
            if (cur != null && cur.moveToNext()) {
                // query:
                result = cur.getString(cur.getColumnIndex(CPSP_VALUE_STRING));
                cur.close();
                Log.d(TAG, "BLESoftIDSP-getBLESoftIDSP-query:"+result);
            } else {
                // insert:
                ContentValues contentValues = new ContentValues();
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, 0);
                // result is still "" at this point, so the new row stores an empty soft ID.
                contentValues.put(CPSP_VALUE_STRING, result); 
                contentValues.put(CPSP_VALUE_STRINGII, ""); 
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "BLESoftIDSP-getBLESoftIDSP-insert null");
            }
            
            // Either the stored text or the empty string from the insert branch.
            return result;
        } // end of getBLESoftIDSP
        
        /**
         * Stores softID in the first string column, updating an existing row or inserting a full
         * one with default values for the rest.
         */
        public synchronized static void setBLESoftIDSP(Context context, String softID) {
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch: only the string column changes.
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_STRING, softID); 

                cur.close();
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "BLESoftIDSP-setBLESoftIDSP-update:"+softID);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, 0);
                // Insert branch puts softID together with defaults for the other columns.
                contentValues.put(CPSP_VALUE_STRING, softID); 
                contentValues.put(CPSP_VALUE_STRINGII, ""); 
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "BLESoftIDSP-setBLESoftIDSP-insert:"+softID);
            }
        } // end of setBLESoftIDSP
        
        /**
         * Clears the soft ID by storing "" and keeps the row; the getter then returns "" for it.
         */
        public synchronized static void clearBLESoftIDSP(Context context) {
            String softID = "";
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch: same flow as the setter with softID fixed to the empty string.
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_STRING, softID); 

                cur.close();
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "BLESoftIDSP-clearBLESoftIDSP-update:"+softID);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, 0);
                // Insert branch writes the empty soft ID, so the row exists after a clear even if
                // it did not before.
                contentValues.put(CPSP_VALUE_STRING, softID); 
                contentValues.put(CPSP_VALUE_STRINGII, ""); 
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "BLESoftIDSP-clearBLESoftIDSP-insert:"+softID);
            }
        } // end of clearBLESoftIDSP
    } // end of "BLESoftIDSP"

//==============================================================================================================================
    /**
     * PairStep
     */
    public static final class PairStepSP {
        /**
         * Key of the row whose int column holds the pair step.
         */
        public static final String NAME = "PairStep";

        /**
         * Returns the stored int. When no row exists, it inserts one holding 0 and returns 0, so a
         * missing row and a stored 0 look the same to callers.
         */
        public synchronized static int getPairStepSP(Context context) {
            int result = 0;

            String where = CPSP_NAME +" = '"+NAME+"'";                
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);
            
            if (cur != null && cur.moveToNext()) {
                // query:
                result = cur.getInt(cur.getColumnIndex(CPSP_VALUE_INT));
                cur.close();
                Log.d(TAG, "PairStepSP-getPairStepSP-query:"+result);
            } else {
                // insert:
                ContentValues contentValues = new ContentValues();
                contentValues.put(CPSP_NAME, NAME);
                // result is still 0 here, so the inserted default and the returned value agree.
                contentValues.put(CPSP_VALUE_INT, result);
                contentValues.put(CPSP_VALUE_STRING, ""); 
                contentValues.put(CPSP_VALUE_STRINGII, ""); 
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "PairStepSP-getPairStepSP-insert:"+result);
            }
            
            return result;
        }
        /**
         * Stores stepState as given with no range check; existing rows get only their int column
         * updated, and new rows are inserted in full.
         */
        public synchronized static void setPairStepSP(Context context, int stepState) {
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch: only the int column changes.
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_INT, stepState);

                cur.close();
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "PairStepSP-setPairStepSP-update:"+stepState);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                // Insert branch stores the given step with empty strings and 0.0F for the other
                // columns.
                contentValues.put(CPSP_VALUE_INT, stepState);
                contentValues.put(CPSP_VALUE_STRING, ""); 
                contentValues.put(CPSP_VALUE_STRINGII, ""); 
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "PairStepSP-setPairStepSP-insert:"+stepState);
            }
        }
    } // end of "PairStepSP"

//==============================================================================================================================
    /**
     * Last Connection Time.<br>
     *<br>
     * Key: Last_Connection<br>
     * <br>
     * Value:<br>
     * ex: 2014-04-07 * 04:00 AM<br>
     * ex: 2014-04-07 * 16:00<br>
     * <br>
     *
     */
    public static final class LastConnectionSP {
        /**
         * Key of the row whose first string column holds the formatted last connection time.
         */
        public static final String NAME = "Last_Connection";
        /**
         * 12-hour pattern: hh is the hour of the half day and aa the AM/PM marker.
         */
        private static final String DEFAULTFORMAT_12 = "yyyy-MM-dd * hh:mm aa"; 
        /**
         * 24-hour pattern, used when the device is set to 24-hour time; it has no AM/PM marker.
         */
        private static final String DEFAULTFORMAT_24 = "yyyy-MM-dd * kk:mm"; 

        /**
         * by LastConnectionSP<br>
         * <br>
         *
         * @param [context] {context to getContext()}<br>
         * @return [String] {last connection time}<br>
         */
        public synchronized static String getLastConnectionSP(Context context) {
            // Returns the stored timestamp text. If no row exists, it inserts one holding "" and
            // returns "", so callers should treat an empty result as no connection recorded.
            String result = "";

            String where = CPSP_NAME +" = '"+NAME+"'";                
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);
            
            if (cur != null && cur.moveToNext()) {
                // query:
                result = cur.getString(cur.getColumnIndex(CPSP_VALUE_STRING));
                cur.close();
                Log.d(TAG, "LastConnectionSP-getLastConnectionSP-query:"+result);
            } else {
                // insert:
                ContentValues contentValues = new ContentValues();
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, 0);
                // result is still "" here, so the new row records no timestamp.
                contentValues.put(CPSP_VALUE_STRING, result); 
                contentValues.put(CPSP_VALUE_STRINGII, ""); 
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "LastConnectionSP-getLastConnectionSP-insert null");
            }
            
            return result;
        } // end of getLastConnectionSP
        
        /**
         * check 12/24 hour format<br>
         * then set key: Last_Connection<br>
         * format:<br>
         * yyyy-MM-dd * hh:mm aa : (12 hour)<br>
         * yyyy-MM-dd * kk:mm    : (24 hour)<br>
         * 
         * <br>
         *
         * @param [context] {context}<br>
         */
        public synchronized static void setLastConnectionSP(Context context) {
            // Takes no time argument: it always stamps the current moment. The pattern follows the
            // device's 12/24-hour setting at the time of the call, so the stored text can switch
            // format if that setting changes between writes.
            String last_connection_timestamp = "";
            // A Calendar from getInstance uses the default time zone and locale, so the stored
            // text is local time.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            // Reads the user's 12/24-hour preference through the context; it decides which of the
            // two patterns is used.
            boolean is24hours = android.text.format.DateFormat.is24HourFormat(context);
            
            if(is24hours) {
                // Example: at 16:00 local time in 24-hour mode this yields the date followed by "
                // * 16:00", while 12-hour mode gives " * 04:00 PM" with the same date.
                last_connection_timestamp = (String) android.text.format.DateFormat.format(DEFAULTFORMAT_24, c);
            } else {
                last_connection_timestamp = (String) android.text.format.DateFormat.format(DEFAULTFORMAT_12, c);
            }
            
            // Selection is built after the timestamp, so the formatting above runs whether the row
            // exists or not.
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch: only the string column is replaced with the new timestamp.
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_STRING, last_connection_timestamp); 

                cur.close();
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "LastConnectionSP-setLastConnectionSP-update:"+last_connection_timestamp);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, 0);
                // Insert branch stores the timestamp with defaults for the other columns.
                contentValues.put(CPSP_VALUE_STRING, last_connection_timestamp); 
                contentValues.put(CPSP_VALUE_STRINGII, ""); 
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "LastConnectionSP-setLastConnectionSP-insert:"+last_connection_timestamp);
            }
        } // end of setLastConnectionSP
        
    } // end of "LastConnectionSP"
 
    
//==============================================================================================================================
    /**
     * BLE first traveling timezone.<br>
     *<br>
     * Key: BLE_FIRST_TIMEZONE<br>
     * <br>
     * Value:<br>
     * index, timezone, display name<br>
     * <br>
     *
     */
    public static final class FirstTimeZoneSP {
        /**
         * Key of the first time zone row: the int column holds the index, the first string the
         * zone and the second string the display name.
         */
        public static final String NAME = "BLE_FIRST_TIMEZONE";

        /**
         * Timezone Time, by FirstTimeZoneSP<br>
         * <br>
         *
         * @param [context] {context to getContext()}<br>
         * @return [CustomizeType.TimeZoneStruct] {bleFirstTimeZone}, null if not stored<br>
         */
        public synchronized static CustomizeType.TimeZoneStruct getFirstTimeZoneSP(Context context) {
            // Returns a struct with the stored index, zone and display name, or null when no row
            // exists. Unlike most getters here it never inserts a default row.
            int index = 0;
            String displayName = "";
            String timezone = "";
            CustomizeType.TimeZoneStruct result = null;
            
            String where = CPSP_NAME +" = '"+NAME+"'";                
            
            ContentResolver resolver = context.getContentResolver();
            // No default row is created on a miss, so null remains the signal for "not stored".
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);
            
            if (cur != null && cur.moveToNext()) {
                // query:
                index   = cur.getInt(cur.getColumnIndex(CPSP_VALUE_INT));
                timezone    = cur.getString(cur.getColumnIndex(CPSP_VALUE_STRING));
                displayName = cur.getString(cur.getColumnIndex(CPSP_VALUE_STRINGII));
                cur.close();
                
                // Argument order is index, timezone, displayName, matching the column reads above.
                result = new CustomizeType.TimeZoneStruct(index, timezone, displayName);
                
                Log.d(TAG, "FirstTimeZoneSP-getFirstTimeZoneSP-query:"+result.toString());
            } else {
                // Explicit null for both a missing row and a null cursor.
                result = null;
                
                Log.d(TAG, "FirstTimeZoneSP-getFirstTimeZoneSP-null");
            }
            
            return result;
        } // end of getFirstTimeZoneSP
        
        /**
         * Stores index, timezone and display name.<br>
         * <br>
         *
         * @param [context] {context}<br>
         * @param [index] {timezone index}<br>
         * @param [TZ] {timezone}<br>
         * @param [ID] {display name}<br>
         */
        public synchronized static void setFirstTimeZoneSP(Context context, int index, String TZ, String ID) {
            
            
            // Same selection as the getter and the other two overloads.
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch writes the index and both strings together.
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_INT, index);
                contentValues.put(CPSP_VALUE_STRING, TZ);
                contentValues.put(CPSP_VALUE_STRINGII, ID);

                cur.close();
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "FirstTimeZoneSP-setFirstTimeZoneSP-update, Index:" +index+", Timezone:"+TZ+", Display Name:"+ID);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, index);
                contentValues.put(CPSP_VALUE_STRING, TZ);
                contentValues.put(CPSP_VALUE_STRINGII, ID);
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "FirstTimeZoneSP-setFirstTimeZoneSP-insert, Index:" +index+", Timezone:"+TZ+", Display Name:"+ID);
            }
        } // end of setFirstTimeZoneSP
        /**
         * Index-only overload: on update the stored zone and display name are left untouched; on
         * insert both strings are written as "". The getter then returns a struct with empty
         * strings until a string setter runs.
         */
        public synchronized static void setFirstTimeZoneSP(Context context, int index) {
            
            
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch: only the int column changes.
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_INT, index);

                cur.close();
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "FirstTimeZoneSP-setFirstTimeZoneSP-update, Index:" +index);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, index);
                // New row gets empty zone and display name strings, which getFirstTimeZoneSP
                // returns as they are.
                contentValues.put(CPSP_VALUE_STRING, "");
                contentValues.put(CPSP_VALUE_STRINGII, "");
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "FirstTimeZoneSP-setFirstTimeZoneSP-insert, Index:" +index);
            }
        } // end of setFirstTimeZoneSP
        /**
         * Zone and name overload: on update the stored index is kept. On insert the index is
         * written as -1, so a row created here reads back with index -1 until an index setter
         * runs.
         */
        public synchronized static void setFirstTimeZoneSP(Context context, String TZ, String ID) {  
            
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch: both string columns change together and the int column is left as it
            // is.
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_STRING, TZ);
                contentValues.put(CPSP_VALUE_STRINGII, ID);

                cur.close();
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "FirstTimeZoneSP-setFirstTimeZoneSP-update, Timezone:"+TZ+", Display Name:"+ID);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                // -1 fills the index when this overload creates the row; the index-only overload
                // uses 0 for no argument in the same spot only when given 0.
                contentValues.put(CPSP_VALUE_INT, -1);
                contentValues.put(CPSP_VALUE_STRING, TZ);
                contentValues.put(CPSP_VALUE_STRINGII, ID);
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "FirstTimeZoneSP-setFirstTimeZoneSP-insert, Timezone:" +TZ+", Display Name:"+ID);
            }
        } // end of setFirstTimeZoneSP
        
        /**
         * Timezone Time, by FirstTimeZoneSP<br>
         * <br>
         *
         * @param [context] {context}<br>
         */
        public synchronized static void clearFirstTimeZoneSP(Context context) {
            Log.d(TAG, "FirstTimeZoneSP-clearFirstTimeZoneSP");
            
            String where = CPSP_NAME +" = '"+NAME+"'";   
            
            // Deletes every row with this name and leaves the other keys' rows in place.
            context.getContentResolver().delete(CONTENT_URI, where, null);
        }
        
    } // end of "FirstTimeZoneSP"

//==============================================================================================================================
    /**
     * BLE second traveling timezone.<br>
     *<br>
     * Key: BLE_SECOND_TIMEZONE<br>
     * <br>
     * Value:<br>
     * index, timezone, display name<br>
     * <br>
     *
     */
    public static final class SecondTimeZoneSP {
        /**
         * Key of the second time zone row, laid out like the first: index in the int column, zone
         * and display name in the two string columns; the two keys are separate rows and can be
         * set independently.
         */
        public static final String NAME = "BLE_SECOND_TIMEZONE";

        /**
         * Timezone Time, by SecondTimeZoneSP<br>
         * <br>
         *
         * @param [context] {context to getContext()}<br>
         * @return [CustomizeType.TimeZoneStruct] {bleSecondTimeZone}, null if not stored<br>
         */
        public synchronized static CustomizeType.TimeZoneStruct getSecondTimeZoneSP(Context context) {
            // Returns the second zone's index, zone and display name, or null when no row exists;
            // it never inserts a default row.
            int index = 0;
            String displayName = "";
            String timezone = "";
            CustomizeType.TimeZoneStruct result = null;
            
            String where = CPSP_NAME +" = '"+NAME+"'";                
            
            ContentResolver resolver = context.getContentResolver();
            // A null cursor or an empty result both lead to the null return below.
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);
            
            if (cur != null && cur.moveToNext()) {
                // query:
                index   = cur.getInt(cur.getColumnIndex(CPSP_VALUE_INT));
                timezone    = cur.getString(cur.getColumnIndex(CPSP_VALUE_STRING));
                displayName = cur.getString(cur.getColumnIndex(CPSP_VALUE_STRINGII));
                cur.close();
                
                // Argument order is index, timezone, displayName, matching the reads above.
                result = new CustomizeType.TimeZoneStruct(index, timezone, displayName);
                
                Log.d(TAG, "SecondTimeZoneSP-getSecondTimeZoneSP-query:"+result.toString());
            } else {
                // Null is the only signal for "not stored" because no default row is created on a
                // miss.
                result = null;
                
                Log.d(TAG, "SecondTimeZoneSP-getSecondTimeZoneSP-null");
            }
            
            return result;
        } // end of getSecondTimeZoneSP
        
        /**
         * Stores index, timezone and display name.<br>
         * <br>
         *
         * @param [context] {context}<br>
         * @param [index] {timezone index}<br>
         * @param [TZ] {timezone}<br>
         * @param [ID] {display name}<br>
         */
        public synchronized static void setSecondTimeZoneSP(Context context, int index, String TZ, String ID) {
            
            
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch writes the index and both strings together.
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_INT, index);
                contentValues.put(CPSP_VALUE_STRING, TZ);
                contentValues.put(CPSP_VALUE_STRINGII, ID);

                cur.close();
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "SecondTimeZoneSP-setSecondTimeZoneSP-update, Index:" +index+", Timezone:"+TZ+", Display Name:"+ID);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, index);
                contentValues.put(CPSP_VALUE_STRING, TZ);
                contentValues.put(CPSP_VALUE_STRINGII, ID);
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "SecondTimeZoneSP-setSecondTimeZoneSP-insert, Index:" +index+", Timezone:"+TZ+", Display Name:"+ID);
            }
        } // end of setSecondTimeZoneSP
        /**
         * Index-only overload: on update the strings are kept; on insert they are written as "",
         * so the getter then returns empty zone and display name.
         */
        public synchronized static void setSecondTimeZoneSP(Context context, int index) {
            
            
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch: only the int column changes.
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_INT, index);

                cur.close();
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "SecondTimeZoneSP-setSecondTimeZoneSP-update, Index:" +index);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                contentValues.put(CPSP_VALUE_INT, index);
                contentValues.put(CPSP_VALUE_STRING, "");
                contentValues.put(CPSP_VALUE_STRINGII, "");
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "SecondTimeZoneSP-setSecondTimeZoneSP-insert, Index:" +index);
            }
        } // end of setSecondTimeZoneSP
        /**
         * Zone and name overload: on update the index is kept. On insert it is written as -1, so a
         * row created here reads back with index -1.
         */
        public synchronized static void setSecondTimeZoneSP(Context context, String TZ, String ID) {       
            
            String where = CPSP_NAME+" = '"+NAME+"'";
            
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver.query(CONTENT_URI, PROJECTION, where, null, null);

            ContentValues contentValues = new ContentValues();
            // Update branch: both string columns change and the int column is left as it is.
            if(cur != null && cur.moveToNext()){
                // update:
                contentValues.put(CPSP_VALUE_STRING, TZ);
                contentValues.put(CPSP_VALUE_STRINGII, ID);

                cur.close();
                resolver.update(CONTENT_URI, contentValues, where, null);
                Log.d(TAG, "SecondTimeZoneSP-setSecondTimeZoneSP-update, Timezone:"+TZ+", Display Name:"+ID);
            } else {
                // insert:
                contentValues.put(CPSP_NAME, NAME);
                // -1 fills the index when this overload creates the row.
                contentValues.put(CPSP_VALUE_INT, -1);
                contentValues.put(CPSP_VALUE_STRING, TZ);
                contentValues.put(CPSP_VALUE_STRINGII, ID);
                contentValues.put(CPSP_VALUE_FLOAT, 0.0F);
                resolver.insert(CONTENT_URI, contentValues);
                if (cur != null) {
                    cur.close();
                }
                Log.d(TAG, "SecondTimeZoneSP-setSecondTimeZoneSP-insert, Timezone:" +TZ+", Display Name:"+ID);
            }
        } // end of setSecondTimeZoneSP
        /**
         * Timezone Time, by SecondTimeZoneSP<br>
         * <br>
         *
         * @param [context] {context}<br>
         */
        public synchronized static void clearSecondTimeZoneSP(Context context) {
            Log.d(TAG, "SecondTimeZoneSP-clearSecondTimeZoneSP");
            
            String where = CPSP_NAME +" = '"+NAME+"'";   
            
            // The where text matches only this key's name, so the first time zone row is left in
            // place.
            context.getContentResolver().delete(CONTENT_URI, where, null);
        }
        
    } // end of "SecondTimeZoneSP"
} // end of SPDbTool
