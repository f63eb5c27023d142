/*
 * Holds the device settings the app uploads and persists them as one serialized object in shared
 * preferences. Each update method loads the stored object, or defaults when none is stored,
 * changes one field, saves the whole object back and schedules UploadDeviceSettingTask. toJson
 * builds the payload, using the KEY_ constants as field names.
 */
package com.galdador.android.liquidlife.sync;

import android.content.Context;

import com.galdador.android.liquidlife.util.SharedPrefHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettings implements Serializable {
    public static final String KEY_CLOCK_FACE_ID = "clockfaceId";
    public static final String KEY_TIME_ZONE_ID = "timezoneId";
    public static final String KEY_THEME_ID = "themeId";
    public static final String KEY_QUICK_KEY = "quickKey";
    public static final String KEY_NOTIFICATIONS = "notifications";

    public static final String FLAG_DEVICE_SETTINGS = "flag_device_settings";

    /**
     * Defaults used when nothing is stored: clock face 0, an empty time zone, -1 for quick key and
     * theme, and no notification apps.
     */
    public int clockfaceId = 0;
    public String timezoneId = "";
    public int quickKey = -1;
    public int themeId = -1;
    public List<String> notifications = new ArrayList<>();

    /**
     * Used only by get, to supply those defaults.
     */
    private DeviceSettings() {}

    public DeviceSettings(int clockfaceId, String timezoneId, int quickKey, int themeId, List<String> notifications) {
        this.clockfaceId = clockfaceId;
        this.timezoneId = timezoneId;
        this.quickKey = quickKey;
        this.themeId = themeId;
        this.notifications = notifications;
    }

    /**
     * Never returns null: a missing stored object becomes a fresh default instance, which is not
     * saved until an update method saves it.
     */
    public static DeviceSettings get(final Context context) {
        DeviceSettings obj = SharedPrefHelper.getObj(context, SharedPrefHelper.KEY_DEVICE_SETTINGS, DeviceSettings.class);
        if (obj == null) {
            obj = new DeviceSettings();
        }
        return obj;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(DeviceSettings.KEY_CLOCK_FACE_ID, clockfaceId);
        json.put(DeviceSettings.KEY_TIME_ZONE_ID, timezoneId);
        json.put(DeviceSettings.KEY_QUICK_KEY, quickKey);
        json.put(DeviceSettings.KEY_THEME_ID, themeId);

        JSONArray notifyArr = new JSONArray();
        // The JSON array keeps the list's order.
        for (String app : notifications) {
            notifyArr.put(app);
        }
        json.put(DeviceSettings.KEY_NOTIFICATIONS, notifyArr);

        return json;
    }

    /**
     * Load-modify-save keeps the other fields at their stored values; e.g. setting the clock face
     * to 3 leaves timezoneId and notifications as saved.
     */
    public static void updateClockFace(final Context context, int clockfaceId) {
        DeviceSettings obj = get(context);
        obj.clockfaceId = clockfaceId;
        SharedPrefHelper.saveObj(context, SharedPrefHelper.KEY_DEVICE_SETTINGS, obj);
        UploadDeviceSettingTask.scheduleJob(context);
    }

    public static void updateWorldClock(final Context context, String timezoneId) {
        DeviceSettings obj = get(context);
        obj.timezoneId = timezoneId;
        SharedPrefHelper.saveObj(context, SharedPrefHelper.KEY_DEVICE_SETTINGS, obj);
        UploadDeviceSettingTask.scheduleJob(context);
    }

    public static void updateQuickKey(final Context context, int quickKey) {
        DeviceSettings obj = get(context);
        obj.quickKey = quickKey;
        SharedPrefHelper.saveObj(context, SharedPrefHelper.KEY_DEVICE_SETTINGS, obj);
        UploadDeviceSettingTask.scheduleJob(context);
    }

    public static void updateTheme(final Context context, int themeId) {
        DeviceSettings obj = get(context);
        obj.themeId = themeId;
        SharedPrefHelper.saveObj(context, SharedPrefHelper.KEY_DEVICE_SETTINGS, obj);
        UploadDeviceSettingTask.scheduleJob(context);
    }

    /**
     * Adding skips a package that is already listed, so the list stays free of duplicates.
     * Removing a package that is absent changes nothing, yet the object is still saved and an
     * upload scheduled either way.
     */
    public static void updateNotification(final Context context, String packageName, boolean notify) {
        DeviceSettings obj = get(context);
        if (notify) {
            if (!obj.notifications.contains(packageName)) {
                obj.notifications.add(packageName);
            }
        } else {
            obj.notifications.remove(packageName);
        }

        SharedPrefHelper.saveObj(context, SharedPrefHelper.KEY_DEVICE_SETTINGS, obj);
        UploadDeviceSettingTask.scheduleJob(context);
    }
}
