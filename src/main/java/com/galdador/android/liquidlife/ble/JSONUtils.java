/*
 * Builds org.json objects from device info, health-data lists and app settings such as time zones,
 * alarms and reminders, copying each argument or field under a fixed key. Each method creates its
 * object before the try block. If a put throws JSONException, the method prints the trace and
 * returns the object as filled so far. Callers therefore always get a non-null object, though it
 * may be partial.
 */
package com.galdador.android.liquidlife.ble;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSONUtils {
    private static final String TAG = "JSONUtils";
    /**
     * Each key has the same name as its struct field. In Android's org.json, putting a null value
     * removes the key, so a null field leaves its key out.
     */
    public static JSONObject DeviceInfoToJSON(CustomizeType.DeviceInfoStruct deviceinfo){
        JSONObject object = new JSONObject();
        try {
            object.put("manufacture_name",deviceinfo.manufacture_name);
            object.put("model_number",deviceinfo.model_number);
            object.put("serial_number_high",deviceinfo.serial_number_high);
            object.put("serial_number_low",deviceinfo.serial_number_low);
            object.put("hardware_revision",deviceinfo.hardware_revision);
            object.put("firmware_revision",deviceinfo.firmware_revision);
            object.put("software_revision",deviceinfo.software_revision);
            object.put("bootloader_revision",deviceinfo.bootloader_revision);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * A null list yields {"healthdata":[]}. Two entries yield
     * {"healthdata":[{"epochtime":…,"type":…,"value":…},{…}]}, in list order.
     */
    public static JSONObject HealthDataToJSON(ArrayList<CustomizeType.HealthDataStruct> healthdata){
        JSONObject healthdataObject = new JSONObject();
        try {

            JSONArray healthdataArray = new JSONArray();
            // The array is attached before it is filled, which works because the object keeps a
            // reference to the array rather than a snapshot of it.
            healthdataObject.put("healthdata",healthdataArray);
            if(healthdata!=null) {
                for (int i = 0; i < healthdata.size(); i++) {
                    JSONObject object = new JSONObject();
                    // Each element is read through the struct's getters, and each element becomes
                    // a new object with three keys.
                    object.put("epochtime", healthdata.get(i).getEpochTime());
                    object.put("type", healthdata.get(i).getType());
                    object.put("value", healthdata.get(i).getValue());
                    healthdataArray.put(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return healthdataObject;
    }

    /**
     * The DST offset goes under the shorter key "dst", and a null display name leaves
     * "displayname" out.
     */
    public static JSONObject APPTimeZoneToJSON(boolean isadd,int index,int timezone,int dstoffset,String displayname){
        JSONObject object = new JSONObject();
        try {
            object.put("isadd",isadd);
            object.put("index",index);
            object.put("timezone",timezone);
            object.put("dst",dstoffset);
            object.put("displayname",displayname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }


    /**
     * The enable value is stored as the int it was passed, not converted to a boolean.
     */
    public static JSONObject APPAlarmToJSON(boolean isadd,int index,int epochtime,int repeat,int enable){
        JSONObject object = new JSONObject();
        try {
            object.put("isadd",isadd);
            object.put("index",index);
            object.put("epochtime",epochtime);
            object.put("repeat",repeat);
            object.put("enable",enable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Fields are stored as passed, with no check that the start time is before the end time.
     */
    public static JSONObject APPReminderToJSON(boolean isadd,int index,int remindertype,int starttime,int endtime, int repeat, int enable){
        JSONObject object = new JSONObject();
        try {
            object.put("isadd",isadd);
            object.put("index",index);
            object.put("remindertype",remindertype);
            object.put("starttime",starttime);
            object.put("endtime",endtime);
            object.put("repeat",repeat);
            object.put("enable",enable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The time zone here is a String, unlike the int time zone in APPTimeZoneToJSON.
     */
    public static JSONObject TimeZoneObjectToJSON(int index,String timezone){
        JSONObject object = new JSONObject();
        try {
            object.put("index",index);
            object.put("timezone",timezone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
