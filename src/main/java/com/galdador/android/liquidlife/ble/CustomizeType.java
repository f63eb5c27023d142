/*
 * Holds the plain value types that carry device, profile, notification, workout and health data,
 * plus HealthCurrentData, a day-scoped snapshot of today's health totals kept as Gson JSON under
 * the "CURRENT" preference key. The static HealthCurrentData entry points pack a Bundle and call
 * the content provider at SharedPrefHelper.CONTENT_URI with method "CURRENT". When that call
 * returns null they run handleCPOperation in-process against the default SharedPreferences, which
 * loads the JSON, applies one operation, commits it back and returns the object under "VALUE".
 * replace and merge first force a reload from BLEDBConstants.HealthData whenever the saved time is
 * 0 or falls on an earlier day, so incoming values always land on a fresh day's totals.
 */
package com.galdador.android.liquidlife.ble;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.sync.Profile;
import com.galdador.android.liquidlife.util.SharedPrefHelper;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no state of its own; it only namespaces the nested static types, none of which depends on
 * the others except HealthCurrentData, which reads HealthDataStruct rows.
 */
public class CustomizeType {

    /**
     * Profile, goal, clock face, time zone, quick key and theme settings tied to an address; there
     * are no setters, so values are fixed at construction, and the package-private fields are
     * readable directly from this package.
     */
    public static class RepairDataStruct {
        String address;
        int age;
        int gender;
        int height;
        int weight;
        int unit;
        int dailygoal_steps;
        int dailygoal_calorie;
        int dailygoal_activitytime;
        int dailygoal_distance;
        int clockfaceId;
        String timezoneId;
        String tzDisplayName;
        int quickKey;
        int themeId;

        /**
         * Stores every argument as given, with no range or null checks, so timezoneId and
         * tzDisplayName may be null.
         */
        public RepairDataStruct(String address,
                                int age,
                                int gender,
                                int height,
                                int weight,
                                int unit,
                                int dailygoal_steps,
                                int dailygoal_calorie,
                                int dailygoal_activitytime,
                                int dailygoal_distance,
                                int clockfaceId,
                                String timezoneId,
                                String tzDisplayName,
                                int quickKey,
                                int themeId) {
            this.address = address;
            this.age = age;
            this.gender = gender;
            this.height = height;
            this.weight = weight;
            this.unit = unit;
            this.dailygoal_steps = dailygoal_steps;
            this.dailygoal_calorie = dailygoal_calorie;
            this.dailygoal_activitytime = dailygoal_activitytime;
            this.dailygoal_distance = dailygoal_distance;
            this.clockfaceId = clockfaceId;
            this.timezoneId = timezoneId;
            this.tzDisplayName = tzDisplayName;
            this.quickKey = quickKey;
            this.themeId = themeId;
        }

        public String getAddress() {
            return address;
        }

        public int getAge() {
            return age;
        }

        public int getGender() {
            return gender;
        }

        public int getHeight() {
            return height;
        }

        public int getWeight() {
            return weight;
        }

        public int getUnit() {
            return unit;
        }

        public int getDailygoal_steps() {
            return dailygoal_steps;
        }

        public int getDailygoal_calorie() {
            return dailygoal_calorie;
        }

        public int getDailygoal_activitytime() {
            return dailygoal_activitytime;
        }

        public int getDailygoal_distance() {
            return dailygoal_distance;
        }

        public int getClockfaceId() {
            return clockfaceId;
        }

        public String getTimezoneId() {
            return timezoneId;
        }

        public String getTzDisplayName() {
            return tzDisplayName;
        }

        public int getQuickKey() {
            return quickKey;
        }

        public int getThemeId() {
            return themeId;
        }

        @Override
        public String toString() {
            // Concatenation prints a null string field as the text null rather than throwing.
            return "address:" + address
                    + "age:" + age
                    + ", gender:" + gender
                    + ", height:" + height
                    + ", weight:" + weight
                    + ", unit:" + unit
                    + ", dailygoal_steps:" + dailygoal_steps
                    + ", dailygoal_calorie:" + dailygoal_calorie
                    + ", dailygoal_activitytime:" + dailygoal_activitytime
                    + ", dailygoal_distance:" + dailygoal_distance
                    + ", clockfaceId: " + clockfaceId
                    + ", timezoneId: " + timezoneId
                    + ", tzDisplayName: " + tzDisplayName
                    + ", quickKey: " + quickKey
                    + ", themeId: " + themeId;
        }
    }

    /**
     * Pairs an int index with a time zone id and its display name; read-only after construction.
     */
    public static class TimeZoneStruct {
        private int index;
        private String timezone;
        private String displayName;

        public TimeZoneStruct(int index, String tz, String name) {
            this.index = index;
            this.timezone = tz;
            this.displayName = name;
        }

        public int getIndex() {
            return index;
        }

        public String getTimezone() {
            return timezone;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return "index:" + index
                    + ",timezone:" + timezone
                    + ",diplayName:" + displayName;
        }
    }

    /**
     * One heart-rate sensor sample: an int timestamp and the PPG1 reading.
     */
    public static class RawHRStruct {
        private int TimeStamp;
        private int PPG1_Value;

        public RawHRStruct(int time, int ppg1) {
            TimeStamp = time;
            PPG1_Value = ppg1;
        }

        public int getTime() {
            return TimeStamp;
        }

        public int getPPG1() {
            return PPG1_Value;
        }

        @Override
        public String toString() {
            // Gives a comma-separated line, e.g. time 1000 and PPG1 523 print as "1000,523".
            return (getTime() + "," + getPPG1());
        }
    }

    /**
     * One motion sample: an int timestamp and three axis readings.
     */
    public static class RawStepStruct {
        private int TimeStamp;
        private int X_Value;
        private int Y_Value;
        private int Z_Value;

        public RawStepStruct(int time, int x, int y, int z) {
            TimeStamp = time;
            X_Value = x;
            Y_Value = y;
            Z_Value = z;
        }

        public int getTime() {
            return TimeStamp;
        }

        public int getX() {
            return X_Value;
        }

        public int getY() {
            return Y_Value;
        }

        public int getZ() {
            return Z_Value;
        }

        @Override
        public String toString() {
            // Gives "time,x,y,z", e.g. (5, -12, 40, 980) prints as "5,-12,40,980".
            return (getTime() + "," + getX() + "," + getY() + "," + getZ());
        }
    }

    /**
     * Same settings as RepairDataStruct without the address; no setters, so the values are fixed
     * once built.
     */
    public static class APPDataStruct {
        int age;
        int gender;
        int height;
        int weight;
        int unit;
        int dailygoal_steps;
        int dailygoal_calorie;
        int dailygoal_activitytime;
        int dailygoal_distance;
        int clockfaceId;
        String timezoneId;
        String tzDisplayName;
        int quickKey;
        int themeId;

        public APPDataStruct(int age, int gender, int height, int weight, int unit,
                             int dailygoal_steps, int dailygoal_calorie, int dailygoal_activitytime, int dailygoal_distance,
                             int clockfaceId, String timezoneId, String tzDisplayName, int quickKey, int themeId) {
            this.age = age;
            this.gender = gender;
            this.height = height;
            this.weight = weight;
            this.unit = unit;
            this.dailygoal_steps = dailygoal_steps;
            this.dailygoal_calorie = dailygoal_calorie;
            this.dailygoal_activitytime = dailygoal_activitytime;
            this.dailygoal_distance = dailygoal_distance;
            this.clockfaceId = clockfaceId;
            this.timezoneId = timezoneId;
            this.tzDisplayName = tzDisplayName;
            this.quickKey = quickKey;
            this.themeId = themeId;
        }

        public int getAge() {
            return age;
        }

        public int getGender() {
            return gender;
        }

        public int getHeight() {
            return height;
        }

        public int getWeight() {
            return weight;
        }

        public int getUnit() {
            return unit;
        }

        public int getDailygoal_steps() {
            return dailygoal_steps;
        }

        public int getDailygoal_calorie() {
            return dailygoal_calorie;
        }

        public int getDailygoal_activitytime() {
            return dailygoal_activitytime;
        }

        public int getDailygoal_distance() {
            return dailygoal_distance;
        }

        public int getClockfaceId() {
            return clockfaceId;
        }

        public String getTimezoneId() {
            return timezoneId;
        }

        public String getTzDisplayName() {
            return tzDisplayName;
        }

        public int getQuickKey() {
            return quickKey;
        }

        public int getThemeId() {
            return themeId;
        }

        @Override
        public String toString() {
            return "age:" + age
                    + ", gender:" + gender
                    + ", height:" + height
                    + ", weight:" + weight
                    + ", unit:" + unit
                    + ", dailygoal_steps:" + dailygoal_steps
                    + ", dailygoal_calorie:" + dailygoal_calorie
                    + ", dailygoal_activitytime:" + dailygoal_activitytime
                    + ", dailygoal_distance:" + dailygoal_distance
                    + ", clockfaceId: " + clockfaceId
                    + ", timezoneId: " + timezoneId
                    + ", tzDisplayName: " + tzDisplayName
                    + ", quickKey: " + quickKey
                    + ", themeId: " + themeId;
        }
    }

    /**
     * Has no getters, so only code in this package can read the fields; message_size and date are
     * kept as strings, not numbers.
     */
    public static class NotificationStruct {
        String title;
        String subtitle;
        String message;
        String message_size;
        String date;
        String pos_action_label;
        String nega_action_label;
        int iCount;
        int iCategory;

        /**
         * Stores every argument unchanged; nothing is validated or trimmed.
         */
        public NotificationStruct(String title,
                                  String subtitle,
                                  String message,
                                  String message_size,
                                  String date,
                                  String pos_action_label,
                                  String nega_action_label,
                                  int iCount,
                                  int iCategory) {
            this.title = title;
            this.subtitle = subtitle;
            this.message = message;
            this.message_size = message_size;
            this.date = date;
            this.pos_action_label = pos_action_label;
            this.nega_action_label = nega_action_label;
            this.iCount = iCount;
            this.iCategory = iCategory;
        }

        @Override
        public String toString() {
            return "title:" + title
                    + ", subtitle:" + subtitle
                    + ", message:" + message
                    + ", message_size:" + message_size
                    + ", date:" + date
                    + ", pos_action_label:" + pos_action_label
                    + ", nega_action_label:" + nega_action_label
                    + ", count:" + iCount
                    + ", category:" + iCategory;
        }
    }

    /**
     * A named setting carrying an int, two strings and a float side by side; callers read
     * whichever value fits the name.
     */
    public static class SPCPStruct {
        private String SPCP_Name;
        private int SPCP_Value_int;
        private String SPCP_Value_string;
        private String SPCP_Value_stringII;
        private float SPCP_Value_float;

        public SPCPStruct(String name, int value, String value_string, String value_stringII, float value_float) {
            SPCP_Name = name;
            SPCP_Value_int = value;
            SPCP_Value_string = value_string;
            SPCP_Value_stringII = value_stringII;
            SPCP_Value_float = value_float;

        }

        public String getSPCPName() {
            return SPCP_Name;
        }

        public int getSPCPValueInt() {
            return SPCP_Value_int;
        }

        public String getSPCPValueString() {
            return SPCP_Value_string;
        }

        public String getSPCPValueStringII() {
            return SPCP_Value_stringII;
        }

        public float getSPCPValueFloat() {
            return SPCP_Value_float;
        }

        @Override
        public String toString() {
            // Prints the name, the int, the first string and the float; the second string value is
            // not included.
            return "SPCP_Name:" + SPCP_Name
                    + ", SPCP_Value_int:" + SPCP_Value_int
                    + ", SPCP_Value_string:" + SPCP_Value_string
                    + ", SPCP_Value_float:" + SPCP_Value_float;
        }

    }

    /**
     * Mutable timestamp and log pair.
     */
    public static class BugReportStruct {
        private long epochTime;
        private String log;


        /**
         * Starts with epochTime 0 and an empty log, so getLog returns null only after a null is
         * passed in.
         */
        public BugReportStruct() {
            this.epochTime = 0;
            this.log = "";
        }

        public BugReportStruct(long epochTime, String log) {
            this.epochTime = epochTime;
            this.log = log;
        }

        public long getEpochTime() {
            return epochTime;
        }

        public String getLog() {
            return log;
        }

        public void setEpochTime(long epochTime) {
            this.epochTime = epochTime;
        }

        public void setLog(String log) {
            this.log = log;
        }

        @Override
        public String toString() {
            return "epochTime:" + epochTime
                    + ", log:" + log;
        }
    }

    /**
     * A recorded workout: its type, int start and end times, a file URL, and two int flags.
     */
    public static class WorkoutStruct {
        String type;
        int startTime;
        int endTime;
        String fileUrl;
        int sent;
        int fileInDir;

        public WorkoutStruct(String type, int startTime, int endTime, String fileUrl, int sent, int fileInDir) {
            // Upper-cases only the first character, e.g. "running" becomes "Running"; an empty
            // type throws StringIndexOutOfBoundsException and a null type throws
            // NullPointerException.
            this.type = Character.toUpperCase(type.charAt(0)) + type.substring(1);
            this.startTime = startTime;
            this.endTime = endTime;
            this.fileUrl = fileUrl;
            this.sent = sent;
            this.fileInDir = fileInDir;
        }

        /**
         * Leaves sent and fileInDir at their int default of 0.
         */
        public WorkoutStruct(String type, int startTime, int endTime, String fileUrl) {
            this.type = Character.toUpperCase(type.charAt(0)) + type.substring(1);
            this.startTime = startTime;
            this.endTime = endTime;
            this.fileUrl = fileUrl;
        }

        public String getType() {
            return type;

        }

        public int getStartTime() {
            return startTime;
        }

        public int getEndTime() {
            return endTime;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public int getFileInDir() {
            return fileInDir;
        }

        /**
         * Builds filesDir/Activity/<type lower-cased>/<start>_<end>/fileupload_eten.zip; e.g. type
         * "Running", start 100, end 200 gives .../Activity/running/100_200/fileupload_eten.zip.
         */
        public String getFilePath(Context cxt) {
            String folderName = String.valueOf(startTime) + "_" + String.valueOf(endTime);
            // Lower-casing with Locale.US keeps the folder name the same on every device locale,
            // and undoes the capitalisation done in the constructor.
            File activity = new File(cxt.getFilesDir() + "/Activity/" + type.toLowerCase(Locale.US) + "/", folderName + "/fileupload_eten.zip");
            return activity.getAbsolutePath();
        }

        /**
         * Returns the same directory getFilePath uses, without the zip name and with no trailing
         * slash.
         */
        public String getFolderPath(Context cxt) {
            String folderName = String.valueOf(startTime) + "_" + String.valueOf(endTime);
            return cxt.getFilesDir() + "/Activity/" + type.toLowerCase(Locale.US) + "/" + folderName;
        }

        public int getSent() {
            return sent;
        }

    }

    /**
     * Serializable so it can travel through a Bundle with putSerializable; Gson persists its
     * instance fields, and skips the static TAG.
     */
    public static class HealthCurrentData implements Serializable {
        private static final String TAG = HealthCurrentData.class.getSimpleName();
        /**
         * Wall-clock millis of the last day reload; 0 means never loaded, and isSameDay treats 0
         * as the same day.
         */
        Long time = 0L;
        Integer steps = 0;
        Integer calorie = 0;
        Integer activityTime = 0;
        Integer distance = 0;
        Integer sleep = 0;
        /**
         * Epoch seconds of the accepted weight; a new weight is taken only when its timestamp is
         * strictly greater.
         */
        Integer weightUpdateTime = 0;
        Integer weight = 0;
        Integer water = 0;
        Integer uv = -1; // -1 means no uv data
        Integer heart = 0;
        Integer stressUpdateTime = 0;
        Integer stress = 0;
        Integer eyestrain = 0;
        /**
         * Two numbers joined by a slash; merge type 7 turns "a,b" into "a/b".
         */
        String vhi = "0/0";

        // real-time data
        Integer calorieCurrent = 0;
        /**
         * The three live values are set only through merge, and are reset to 0 by every day reload
         * and by CLEAR_CURRENT.
         */
        Integer distanceCurrent = 0;
        Integer heartCurrent = 0;

        /**
         * Private, so instances come only from handleCPOperation, current or Gson; Gson can use
         * this no-arg constructor, so fields absent from the stored JSON keep the defaults above.
         */
        private HealthCurrentData() {
            // do nothing
        }

        /**
         * Reloads today's values from the DB when the saved day is not today or when forced.
         */
        private void dateChanged(Context context, boolean forceUpdate) {
            // The reload window is local midnight to the next midnight, in epoch seconds, because
            // the health table is queried in seconds while time is kept in millis.
            long currentTime = System.currentTimeMillis();

            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(currentTime);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            long startTime = startCal.getTimeInMillis() / 1000;
            // Adding a day rather than a fixed 86400 seconds keeps the window right across month
            // ends and daylight-saving days.
            startCal.add(Calendar.DAY_OF_MONTH, 1);
            long endTime = startCal.getTimeInMillis() / 1000;

            // With time 0, isSameDay returns true, so without force nothing reloads; replace and
            // merge pass true for that case.
            if (forceUpdate || !isSameDay(time, currentTime)) {
                time = currentTime;

                // Each day total is a "SUM" aggregate over today's window; type codes 1, 2, 4 and
                // 8 fill steps, calorie, activityTime and distance.
                this.steps = BLEDBConstants.HealthData.getSingleValue(context,
                        1,
                        startTime, endTime, "SUM", 0, null);

                this.calorie = BLEDBConstants.HealthData.getSingleValue(context,
                        2,
                        startTime, endTime, "SUM", 0, null);

                this.activityTime = BLEDBConstants.HealthData.getSingleValue(context,
                        4,
                        startTime, endTime, "SUM", 0, null);

                this.distance = BLEDBConstants.HealthData.getSingleValue(context,
                        8,
                        startTime, endTime, "SUM", 0, null);

                // sleep, eyestrain, vhi and the live values are reset rather than loaded; heart,
                // weight and weightUpdateTime are left alone, so they carry over from the day
                // before.
                this.sleep = 0;

                // Takes only the newest row of type 256 (limit 1, epochtime descending); with no
                // row, uv gets -1, matching its field default.
                List<HealthDataStruct> uvList = BLEDBConstants.HealthData.getHealthDataList(context,
                        256,
                        startTime, endTime, null, 1, "epochtime DESC");
                this.uv = (uvList.size() != 0) ? uvList.get(0).getValue() : -1;

                // Newest row of type 32 in the window, or 0 when there is none.
                List<HealthDataStruct> stressList = BLEDBConstants.HealthData.getHealthDataList(context,
                        32,
                        startTime, endTime, null, 1, "epochtime DESC");
                this.stress = (stressList.size() != 0) ? stressList.get(0).getValue() : 0;

                this.eyestrain = 0;
                this.vhi = "0/0";
                this.heartCurrent = 0;
                this.calorieCurrent = 0;
                this.distanceCurrent = 0;

                // Water is the day's sum of type 512 rows.
                this.water = BLEDBConstants.HealthData.getSingleValue(context,
                        512,
                        startTime, endTime, "SUM", 0, null);
            }
        }

        /**
         * Applies a map of named values on top of today's totals; keys other than those checked
         * below, including "vhi" and the live values, are ignored.
         */
        private void replace(Context context, HashMap<String, Integer> map) {
            long currentTime = System.currentTimeMillis();
            // Reloads before copying, so the map values overwrite the freshly loaded totals
            // instead of being wiped by them.
            if ((time == 0) || (!(isSameDay(time, currentTime)))) {
                time = currentTime;
                dateChanged(context, true);
            }
            // Only keys present in the map change a field; absent keys keep their current values.
            if (map.containsKey("steps")) {
                this.steps = map.get("steps");
            }
            if (map.containsKey("calorie")) {
                this.calorie = map.get("calorie");
            }
            if (map.containsKey("activityTime")) {
                this.activityTime = map.get("activityTime");
            }
            if (map.containsKey("distance")) {
                this.distance = map.get("distance");
            }
            if (map.containsKey("sleep")) {
                this.sleep = map.get("sleep");
            }
            if (map.containsKey("uv")) {
                this.uv = map.get("uv");
            }
            if (map.containsKey("heart")) {
                this.heart = map.get("heart");
            }
            if (map.containsKey("stress")) {
                this.stress = map.get("stress");
            }
            if (map.containsKey("eyestrain")) {
                this.eyestrain = map.get("eyestrain");
            }
            if (map.containsKey("water")) {
                this.water = map.get("water");
            }
            // A weight is taken when no timestamp comes with it (the -1 sentinel) or when its
            // timestamp is newer, e.g. stored 1000 with incoming 900 is ignored and 1100 is taken;
            // a timestamp without a weight is ignored.
            if (map.containsKey("weight")) {
                int n_weightUpdateTime = -1;
                if (map.containsKey("weightUpdateTime")) {
                    n_weightUpdateTime = map.get("weightUpdateTime");
                }
                if ((n_weightUpdateTime == -1) || (n_weightUpdateTime > this.weightUpdateTime)) {
                    this.weight = map.get("weight");
                    if (n_weightUpdateTime == -1) {
                        // Without a timestamp, the current time in epoch seconds becomes the
                        // weight time.
                        n_weightUpdateTime = (int) (System.currentTimeMillis() / 1000L);
                    }
                    this.weightUpdateTime = n_weightUpdateTime;

                    // Profile is told only when the weight was actually taken.
                    Profile.onProfileWeightUpdated(context, this.weight);
                }
            }
        }

        /**
         * Sets one value by numeric type and returns false only when a type 4096 weight is older
         * than the stored one; handleCPOperation ignores the result.
         */
        private boolean merge(Context context, int type, String value, String[] field) {
            long currentTime = System.currentTimeMillis();
            // Same day check as replace: a first use or a new day forces a reload before the value
            // is applied.
            if ((time == 0) || (!(isSameDay(time, currentTime)))) {
                time = currentTime;
                dateChanged(context, true);
            }
            boolean result = true;
            // Integer.parseInt throws NumberFormatException on a null or non-numeric value; the
            // exception leaves handleCPOperation before commit, so the stored JSON stays
            // unchanged.
            switch (type) {
                // these types are not merged
                case -15:
                // Listed types only log a warning; types not listed anywhere reach default and
                // change nothing.
                case 0:
                case 2:
                case 8:
                case 32:
                case 512:
                    Log.w(TAG, "TYPE: " + type + " NOT supported for MERGE function!!");
                    break;
                // Types 6, 1 and 3 set the live heart, calorie and distance values, not the day
                // totals.
                case 6:
                    this.heartCurrent = Integer.parseInt(value);
                    break;
                case 1:
                    this.calorieCurrent = Integer.parseInt(value);
                    break;
                case 3:
                    this.distanceCurrent = Integer.parseInt(value);
                    break;
                case 7:
                    // e.g. "72,80" is stored as "72/80"; every comma is replaced.
                    this.vhi = value.replace(",", "/");
                    break;
                case -10:
                    this.eyestrain = Integer.parseInt(value);
                    break;
                // Without exactly one field element the weight is taken with the current time;
                // with one, field[0] is an epoch-second timestamp that must be strictly newer,
                // e.g. stored 1000 and field "1200" is taken, "1000" is rejected.
                case 4096:
                    if ((field == null) || (field.length != 1)) {
                        this.weightUpdateTime = (int) (System.currentTimeMillis() / 1000L);
                        this.weight = Integer.parseInt(value);
                    } else {
                        // field[0]: weightTime
                        int n_weightTime = Integer.parseInt(field[0]);
                        // Unlike replace, accepting a weight here does not notify Profile.
                        if (n_weightTime > this.weightUpdateTime) {
                            this.weightUpdateTime = n_weightTime;
                            this.weight = Integer.parseInt(value);
                        } else {
                            result = false;
                        }
                    }
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * Varargs gives an empty array when no field is passed, which takes merge's no-timestamp
         * branch; the keys TYPE, VALUE and FIELD are the ones handleCPOperation reads.
         */
        public static synchronized HealthCurrentData mergeData(Context context, int type,
                                                               String value, String... field) {
            Bundle bundle = new Bundle();
            bundle.putInt("TYPE", type);
            bundle.putString("VALUE", value);
            bundle.putStringArray("FIELD", field);

            ContentResolver resolver = context.getContentResolver();
            // A null result from the provider falls back to running the same operation in this
            // process on the default preferences.
            Bundle result = resolver.call(SharedPrefHelper.CONTENT_URI, "CURRENT", "MERGE", bundle);
            if (result == null) {
                result = handleCPOperation(context, PreferenceManager.getDefaultSharedPreferences(context), "MERGE", bundle);
            }

            // The result must hold a HealthCurrentData under "VALUE"; the cast fails with
            // ClassCastException for any other object.
            return (HealthCurrentData) result.getSerializable("VALUE");
        }

        /**
         * HashMap is Serializable, which lets the whole map go into the Bundle as one value.
         */
        public static synchronized HealthCurrentData replaceData(Context context,
                                                                 HashMap<String, Integer> map) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("VALUE", map);

            ContentResolver resolver = context.getContentResolver();
            Bundle result = resolver.call(SharedPrefHelper.CONTENT_URI, "CURRENT", "REPLACE", bundle);
            if (result == null) {
                result = handleCPOperation(context, PreferenceManager.getDefaultSharedPreferences(context), "REPLACE", bundle);
            }

            return (HealthCurrentData) result.getSerializable("VALUE");
        }

        public static synchronized void clearCurrent(Context context) {
            // Goes only through the provider, with no in-process fallback and no returned
            // snapshot.
            context.getContentResolver().call(SharedPrefHelper.CONTENT_URI, "CURRENT", "CLEAR_CURRENT", new Bundle());
        }

        /**
         * With force false, data reloads only when the saved time is from an earlier day; a
         * never-loaded snapshot (time 0) reloads only with force true.
         */
        public static synchronized HealthCurrentData onDateChanged(Context context, boolean force) {
            ContentResolver resolver = context.getContentResolver();
            Bundle bundle = new Bundle();
            bundle.putBoolean("force", force);
            Bundle result = resolver.call(SharedPrefHelper.CONTENT_URI, "CURRENT", "DATE_CHANGE", bundle);
            if (result == null) {
                result = handleCPOperation(context,
                        PreferenceManager.getDefaultSharedPreferences(context), "DATE_CHANGE", bundle);
            }

            return (HealthCurrentData) result.getSerializable("VALUE");
        }

        /**
         * Read-modify-write of the "CURRENT" key; it takes no lock itself, so the static callers
         * above serialise it only through their class-level synchronized.
         */
        public static Bundle handleCPOperation(Context context,
                                               SharedPreferences prefs, String operation, Bundle extra) {
            Bundle resultBundle = new Bundle();

            // A missing or empty key gives a fresh default snapshot.
            String jsonCurrentVal = prefs.getString("CURRENT", "");
            HealthCurrentData currentData = new HealthCurrentData();
            SharedPreferences.Editor editor = prefs.edit();
            Gson gson = new Gson();

            if (!TextUtils.isEmpty(jsonCurrentVal)) {
                try {
                    // Malformed JSON is replaced by defaults, and the defaults are then written
                    // back over it.
                    currentData = gson.fromJson(jsonCurrentVal, HealthCurrentData.class);
                } catch (JsonSyntaxException exception) {
                    // fall back to default data
                    currentData = new HealthCurrentData();
                }
            }

            // An unknown operation changes nothing but still re-saves the loaded data.
            switch (operation) {
                case "REPLACE": {
                    // Unchecked cast; the Bundle must carry a HashMap of String to Integer under
                    // "VALUE".
                    HashMap<String, Integer> map = (HashMap<String, Integer>) extra.getSerializable("VALUE");
                    currentData.replace(context, map);
                    break;
                }
                case "MERGE": {
                    int key_type = extra.getInt("TYPE");
                    String key_value = extra.getString("VALUE");
                    String[] key_field = extra.getStringArray("FIELD");
                    currentData.merge(context, key_type, key_value, key_field);
                    break;
                }
                case "DATE_CHANGE":
                    currentData.dateChanged(context, extra.getBoolean("force", false));
                    break;
                case "CLEAR_CURRENT":
                    // Zeros only the live values; the day totals and time stay as they were.
                    currentData.heartCurrent = 0;
                    currentData.calorieCurrent = 0;
                    currentData.distanceCurrent = 0;
                    break;
                default:
                    break;
            }

            // The Bundle holds the same object that is then saved, so callers get the state that
            // was committed.
            resultBundle.putSerializable("VALUE", currentData);

            jsonCurrentVal = gson.toJson(currentData);
            editor.putString("CURRENT", jsonCurrentVal);
            // commit writes synchronously, so a read right after this returns sees the new JSON;
            // its boolean result is not checked.
            editor.commit();

            return resultBundle;
        }

        /**
         * Compares by local calendar day in millis; time1 0 counts as the same day, e.g. time1 at
         * 23:59 one day and time2 at 00:01 the next give false.
         */
        private static boolean isSameDay(long time1, long time2) {
            boolean result = true;
            if (time1 != 0) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(time1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                long startTime = c.getTimeInMillis();
                c.add(Calendar.DAY_OF_MONTH, 1);
                long endTime = c.getTimeInMillis();
                result = (time2 >= startTime) && (time2 < endTime);
            }
            return result;
        }

        /**
         * Reads the stored snapshot directly, bypassing the provider and without a day check, so
         * it can still return an earlier day's totals; with nothing stored it returns defaults
         * without saving them.
         */
        public static synchronized HealthCurrentData current(Context context) {
            HealthCurrentData sInstance = SharedPrefHelper.getObj(context, SharedPrefHelper.KEY_CURRENT, HealthCurrentData.class);
            if (sInstance == null) {
                sInstance = new HealthCurrentData();
            }
            return sInstance;
        }

        /**
         * activityTime is exported as "activity"; the live values and weightUpdateTime are not
         * included, and putInt unboxes each Integer field.
         */
        public WritableMap toReactMap() {
            WritableMap map = new WritableNativeMap();
            map.putInt("steps", this.steps);
            map.putInt("calorie", this.calorie);
            map.putInt("sleep", this.sleep);
            map.putInt("weight", this.weight);
            map.putInt("water", this.water);
            map.putInt("uv", this.uv);
            map.putInt("heart", this.heart);
            map.putInt("stress", this.stress);
            map.putInt("eyestrain", this.eyestrain);
            map.putString("vhi", this.vhi);
            map.putInt("distance", this.distance);
            map.putInt("activity", this.activityTime);
            return map;
        }

        /**
         * A smaller set than toReactMap: calorie, distance, activity time and vhi are left out.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            json.put("steps", this.steps);
            json.put("sleep", this.sleep);
            json.put("weight", this.weight);
            json.put("water", this.water);
            json.put("uv", this.uv);
            json.put("heart", this.heart);
            json.put("stress", this.stress);
            json.put("eyestrain", this.eyestrain);

            return json;
        }

        /**
         * Removes both the snapshot and the sync time straight from preferences, without going
         * through the provider.
         */
        public static void clear(Context context) {
            SharedPrefHelper.removeKey(context, SharedPrefHelper.KEY_CURRENT);
            SharedPrefHelper.removeKey(context, SharedPrefHelper.KEY_SYNC_TIME);
        }

        public static void saveSyncTime(Context context) {
            // Epoch seconds narrowed to int.
            int epoch = (int) (System.currentTimeMillis() / 1000L);
            SharedPrefHelper.saveInt(context, SharedPrefHelper.KEY_SYNC_TIME, epoch);
        }

        public static int getSyncTime(Context context) {
            // -1 means no sync time has been saved.
            return SharedPrefHelper.getInt(context, SharedPrefHelper.KEY_SYNC_TIME, -1);
        }

        public Integer getHeartCurrent() {
            return heartCurrent;
        }

        public Integer getCalorieCurrent() {
            return calorieCurrent;
        }

        public Integer getDistanceCurrent() {
            return distanceCurrent;
        }
    }

    /**
     * One chart row: a time label string with last, sum, min, max, average and count aggregates;
     * no getters, so only package code reads the fields.
     */
    public static class HealthDataChart {
        String time;
        Integer lastValue;
        Integer sumValue;
        Integer minValue;
        Integer maxValue;
        Integer avgValue;
        Integer countValue;

        public HealthDataChart(String time,
                               Integer lastValue,
                               Integer sumValue,
                               Integer minValue,
                               Integer maxValue,
                               Integer avgValue,
                               Integer countValue) {
            this.time = time;
            this.lastValue = lastValue;
            this.sumValue = sumValue;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.avgValue = avgValue;
            this.countValue = countValue;
        }
    }

    /**
     * One stored health sample: epoch time, numeric type, value, a sent flag and a status.
     */
    public static class HealthDataStruct {
        long epochtime;
        int type;
        int value;
        int sent;
        int status;

        /**
         * Shorter constructors chain down to the full one, defaulting sent and status to 0.
         */
        public HealthDataStruct(long epochtime, int type, int value) {
            this(epochtime, type, value, 0);
        }

        public HealthDataStruct(long epochtime, int type, int value, int sent) {
            this(epochtime, type, value, sent, 0);
        }

        public HealthDataStruct(long epochtime, int type, int value, int sent, int status) {
            this.epochtime = epochtime;
            this.type = type;
            this.value = value;
            this.sent = sent;
            this.status = status;
        }

        public long getEpochTime() {
            return epochtime;
        }

        public int getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public int getSent() {
            return sent;
        }

        public int getStatus() {
            return status;
        }

        /**
         * The only mutator; every other field is fixed at construction.
         */
        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public String toString() {
            // sent is not printed.
            return "epochTime:" + epochtime
                    + ", type:" + type
                    + ", value:" + value
                    + ", status: " + status;
        }

        public WritableMap toReactMap() {
            WritableMap map = new WritableNativeMap();
            // epochtime is narrowed to int, so only values within int range survive unchanged;
            // status is exported under "activityType".
            map.putInt("epochtime", (int) this.epochtime);
            map.putInt("type", this.type);
            map.putInt("value", this.value);
            map.putInt("activityType", this.status);
            return map;
        }
    }

    /**
     * Device identity strings with public mutable fields and no constructor, so each is null until
     * assigned; the serial number is held as two separate string halves.
     */
    public static class DeviceInfoStruct {

        public String manufacture_name;

        public String model_number;

        public String serial_number_high;

        public String serial_number_low;

        public String hardware_revision;

        public String firmware_revision;

        public String software_revision;

        public String bootloader_revision;

        @Override
        public String toString() {
            return "manufacture_name:" + manufacture_name
                    + ", model_number:" + model_number
                    + ", serial_number_high:" + serial_number_high
                    + ", serial_number_low:" + serial_number_low
                    + ", hardware_revision:" + hardware_revision
                    + ", firmware_revision:" + firmware_revision
                    + ", software_revision:" + software_revision
                    + ", bootloader_revision:" + bootloader_revision;
        }
    }

}
