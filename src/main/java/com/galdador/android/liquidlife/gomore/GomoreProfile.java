/*
 * Keeps the stamina-feature state in a private SharedPreferences file, separate from the default
 * preferences and from SharedPrefHelper's storage. getUserInfo builds a snapshot from two sources:
 * the app user id, token and cached Profile through SharedPrefHelper, and the tokens, heart-rate
 * values and workout history from this file. Every write uses commit(), so the value is on disk
 * when the call returns. clear() empties the whole file, this feature's tokens included.
 */
package com.galdador.android.liquidlife.gomore;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.sync.Profile;
import com.galdador.android.liquidlife.util.SharedPrefHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GomoreProfile {
    private static final String TAG = "GomoreProfile";
    private static final String PREF_NAME = "liquidlife";

    public static final String KEY_GOMORE_USER_ID = "gomore_user_id";
    public static final String KEY_GOMORE_TOKEN = "gomore_token";
    public static final String KEY_CHECKSUM     = "gomore_checksum";
    public static final String KEY_GOMORE_EXPIRATION    = "gomore_expiration";
    public static final String KEY_ANAEROBIC_PTC        = "gomore_anaerobic_ptc";
    public static final String KEY_HR_MAX = "gomore_hr_max";
    public static final String KEY_RESTING_HR = "gomore_resting_hr";
    public static final String KEY_IS_ENABLED = "gomore_enabled"; //record the gomore ability should be shown or not
    public static final String KEY_STAMINA_LEVEL = "gomore_stamina_level";
    public static final String KEY_LATEST_WORKOUT = "gomore_latest_workout";
    public static final String KEY_LAST_WORKOUT_TIME_END   = "gomore_last_workout_time_end";
    public static final String KEY_LAST_SECONDS_RECOVERY   = "gomore_last_seconds_recovery";

    public static final String KEY_DEBUG_MESSAGE = "debug_message";

    /**
     * A missing key reads as 0, so this is false until 1 is saved; GomoreManager reads the same
     * key with default -1 to tell "never decided" apart from "disabled".
     */
    public static boolean isEnabled(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        int enableVal = pref.getInt(KEY_IS_ENABLED, 0);

        return enableVal == 1;
    }

    public static float getStaminaLv(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // -1 means no level has been saved yet.
        float level = pref.getFloat(KEY_STAMINA_LEVEL, -1f);
        return level;
    }

    public static void setRestingHR(Context context, int hr) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putInt(KEY_RESTING_HR, hr).commit();

        Log.d(TAG, "setRestingHR :" + hr);
    }

    /**
     * Requires a non-empty user id and every numeric profile field other than -1; a resting HR
     * that was never saved reads -1 and fails the check.
     */
    public static boolean isCompleted(Context context) {
        UserInfo userInfo = GomoreProfile.getUserInfo(context);
        return !TextUtils.isEmpty(userInfo.userId) &&
                userInfo.age != -1 &&
                userInfo.gender != -1 &&
                userInfo.height != -1 &&
                userInfo.weight != -1 &&
                userInfo.restingHR != -1;
    }

    public static UserInfo getUserInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing cached Profile is replaced by a freshly built one, so the profile fields below
        // take that object's default values instead of failing.
        Profile profile = SharedPrefHelper.getObj(context, SharedPrefHelper.KEY_PROFILE, Profile.class);
        if(profile == null) {
            profile = new Profile();
        }

        UserInfo userInfo = new UserInfo();
        // A missing app user id becomes the string "-1", not null.
        userInfo.userId = String.valueOf(SharedPrefHelper.getInt(context, SharedPrefHelper.KEY_USER_ID, -1));
        userInfo.token = SharedPrefHelper.getString(context, SharedPrefHelper.KEY_TOKEN, "");

        userInfo.gomoreUserId = pref.getString(KEY_GOMORE_USER_ID, null);
        userInfo.gomoreToken = pref.getString(KEY_GOMORE_TOKEN, null);
        userInfo.checksum = pref.getString(KEY_CHECKSUM, null);

        userInfo.age = profile.getAge();
        // Gender is 1 only for "M"; any other value, or none, gives 0.
        userInfo.gender = "M".equals(profile.gender) ? 1: 0;
        // The casts truncate, for example 72.9 kg becomes 72.
        userInfo.weight = (int)profile.getWeightKG();
        userInfo.height = (int)profile.getHeightCM();
        // Unset heart-rate values read as -1, while anaerobicPtc falls back to 100.
        userInfo.hrMax = pref.getInt(KEY_HR_MAX, -1);
        userInfo.restingHR = pref.getInt(KEY_RESTING_HR, -1);
        userInfo.anaerobicPtc = pref.getInt(KEY_ANAEROBIC_PTC, 100);

        String date = pref.getString(KEY_LAST_WORKOUT_TIME_END, "");
        try {
            // The stored end time must match yyyy-MM-dd HH:mm:ss in the device's default time
            // zone; an empty or malformed string fails to parse and leaves lastWorkoutTimeEnd
            // null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            userInfo.lastWorkoutTimeEnd = sdf.parse(date);
        }
        catch (Exception e) {
            Log.d(TAG, "parse date error", e);
        }

        // Unset values read as 0 for recovery seconds and -1 for stamina level, matching
        // getStaminaLv.
        userInfo.lastSecondsRecovery = pref.getInt(KEY_LAST_SECONDS_RECOVERY, 0);

        userInfo.staminaLevel = pref.getFloat(KEY_STAMINA_LEVEL, -1f);

        Log.d(TAG, "getUserInfo :" + userInfo);
        return userInfo;
    }

    public static void saveString(Context context, String key, String val) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putString(key, val).commit();
    }

    public static String getString(Context context, String key, String defaultVal) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String val = pref.getString(key, defaultVal);
        return val;
    }

    public static int getInt(Context context, String key, int defaultVal) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int val = pref.getInt(key, defaultVal);
        return val;
    }

    public static void saveInt(Context context, String key, int val) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putInt(key, val).commit();
    }

    public static void saveFloat(Context context, String key, float val) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putFloat(key, val).commit();
    }

    /**
     * Removes every key in this file, including the tokens, checksum and enable flag, but nothing
     * kept by SharedPrefHelper.
     */
    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * A snapshot of stored values in plain package-private fields; changing a field does not write
     * it back to preferences.
     */
    public static class UserInfo {

        String userId;
        String token;

        String gomoreUserId;
        String gomoreToken;
        String checksum;

        int age;
        int gender;
        int weight;
        int height;

        int hrMax;
        int restingHR;
        int anaerobicPtc;
        Date lastWorkoutTimeEnd;
        long lastSecondsRecovery;

        float staminaLevel;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(this.getClass().getSimpleName()).append("[");
            builder.append("userId=").append(userId);
            // tokens are masked so they never end up in logs
            builder.append(", token=").append(token == null ? null : "***");
            builder.append(", gomoreUserId=").append(gomoreUserId);
            builder.append(", gomoreToken=").append(gomoreToken == null ? null : "***");
            builder.append(", checksum:").append(checksum);
            builder.append(", age:").append(age);
            builder.append(", gender:").append(gender);
            builder.append(", weight:").append(weight);
            builder.append(", height:").append(height);
            builder.append(", hrMax:").append(hrMax);
            builder.append(", restingHR:").append(restingHR);
            builder.append(", anaerobicPtc:").append(anaerobicPtc);
            builder.append(", lastWorkoutTimeEnd:").append(lastWorkoutTimeEnd);
            builder.append(", lastSecondsRecovery:").append(lastSecondsRecovery);
            builder.append(",staminaLevel:").append(staminaLevel);
            builder.append("]");
            return builder.toString();
        }
    }

}
