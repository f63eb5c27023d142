/*
 * Bridges JavaScript calls to native work for the stamina and resting-heart-rate feature.
 * GPS-correction flags live in the default SharedPreferences, while profile and enable state go
 * through GomoreProfile's own preference file. Work that touches the network or disk (the stamina
 * check, workout and resting-HR status lookups, stopping a measurement) runs on a new thread and
 * answers through a Callback, a Promise or a device event from sendEventToJS. Resting-HR
 * measurement is handed to one RestingHRHelper created with the module. The debug methods
 * broadcast simulated BLE intents, report the debug state as an event and copy internal folders to
 * external storage.
 */
package com.galdador.android.liquidlife.gomore;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.ble.BleConstants;
import com.galdador.android.liquidlife.file.FileHelperManager;
import com.galdador.android.liquidlife.sync.EditProfileTask;
import com.galdador.android.liquidlife.sync.Profile;
import com.galdador.android.liquidlife.util.RequestHelper;
import com.galdador.android.liquidlife.util.SharedPrefHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class GomoreManager extends ReactContextBaseJavaModule {
    /**
     * JS listeners must subscribe to this exact string, spelling included; getStaminaLevel emits
     * its result under it.
     */
    public static final String EVENT_STAMINA_LEVEL = "onSteminaLevelUpdated";
    /**
     * getMode emits the current debug state under this name, and setDebug and setNetworkProvider
     * both trigger it.
     */
    public static final String EVENT_DEBUG = "gomoreDebugEvent"; //Debug mode

    private static final String TAG = "GomoreManager";

    /**
     * Keys in the default SharedPreferences, not in GomoreProfile's file; each reads as true while
     * unset.
     */
    public static final String GPS_RUNNING = "gpsRunning";
    public static final String GPS_CYCLING = "gpsCycling";

    /**
     * Process-wide static flags changed from JS; they are not written anywhere, so they start as
     * false again after the process restarts.
     */
    public static boolean USE_NETWORK_PROVIDER = false;
    public static boolean DEBUG = false;

    private ReactApplicationContext mContext;
    /**
     * One helper per module instance, so start, pause, stop and cancel all act on the same
     * measurement.
     */
    private RestingHRHelper mRestingHRHelper;

    public GomoreManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        mRestingHRHelper = new RestingHRHelper(mContext);
    }

    @Override
    public String getName() {
        return "GomoreManager";
    }

    /**
     * Invokes the callback with two booleans in a fixed order, running then cycling; a key that
     * was never written reports true.
     */
    @ReactMethod
    public void getGpsCorrectionNative(Callback cb){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean gpsRunning = preferences.getBoolean(GomoreManager.GPS_RUNNING, true);
        boolean gpsCycling = preferences.getBoolean(GomoreManager.GPS_CYCLING, true);
        Log.d(TAG, "getGpsCorrection gpsRunning: " + gpsRunning + ", gpsCycling: " + gpsCycling);
        cb.invoke(gpsRunning, gpsCycling);
    }

    /**
     * Writes whatever key JS passes, normally GPS_RUNNING or GPS_CYCLING; commit() writes
     * synchronously, so a getGpsCorrectionNative call right after sees the new value.
     */
    @ReactMethod
    public void setGpsCorrectionNative(String key , boolean value){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Commits the rate to GomoreProfile before calling EditProfileTask.updateRestingHR, which is
     * given only the context and not the value.
     */
    @ReactMethod
    public void setRestingHeartRate(int hr) {
        GomoreProfile.setRestingHR(mContext, hr);

        EditProfileTask.updateRestingHR(mContext);
    }

    /**
     * Stops the service first, then empties GomoreProfile's whole preference file and asks
     * FileHelperManager to remove its files; the GPS correction flags in the default preferences
     * are left as they are.
     */
    @ReactMethod
    public void clearData() {
        stop();

        GomoreProfile.clear(mContext);
        FileHelperManager fileManager = mContext.getNativeModule(FileHelperManager.class);
        fileManager.removeAll();
    }

    @ReactMethod
    public void stop() {
        // stopService is issued only when the service appears among the running services.
        if(isServiceRunning(mContext)) {
            mContext.stopService(new Intent(mContext, GomoreService.class));
        }
    }

    @ReactMethod
    public void getStaminaLevel(){
        // A user id of -1 counts as not logged in, and -1 is also what is read when no id is
        // stored.
        boolean hasUserId = SharedPrefHelper.getInt(getReactApplicationContext(),
                SharedPrefHelper.KEY_USER_ID, -1) != -1 ? true : false;
        boolean isNetworkConnect = RequestHelper.isNetworkAvailable(mContext);
        Log.d(TAG, "getStaminaLevel hasUserId: " + hasUserId + ", isNetworkConnect: " + isNetworkConnect);
        if(hasUserId && isNetworkConnect){
            // Login and the server call run off the JS thread. The result is delivered only as an
            // EVENT_STAMINA_LEVEL event, so nothing is emitted when ensureLogin fails.
            new Thread() {
                public void run() {
                    GomoreProfile.UserInfo userInfo = GomoreProfile.getUserInfo(mContext);
                    if(GomoreRequest.ensureLogin(mContext, userInfo)) {
                        // -1 means the enabled state was never decided. Only then, and only with a
                        // cached Profile, does it ask the server through userEdit and store 1 or
                        // 0, so later calls skip that request.
                        int enableVal = GomoreProfile.getInt(mContext, GomoreProfile.KEY_IS_ENABLED, -1);
                        Profile profile = SharedPrefHelper.getObj(mContext, SharedPrefHelper.KEY_PROFILE, Profile.class);
                        if(enableVal == -1 && profile != null) {
                            boolean gomoreEnabled = GomoreRequest.userEdit(mContext, userInfo, profile);
                            GomoreProfile.saveInt(mContext, GomoreProfile.KEY_IS_ENABLED, gomoreEnabled ? 1 : 0);
                            enableVal = gomoreEnabled ? 1 : 0;
                        }
                        Log.d(TAG, "enableVal: " + enableVal);
                        // Example: a stored 1 gives isEnabled true; a value still at -1 because no
                        // Profile was cached gives false. The expiration falls back to an empty
                        // string.
                        WritableMap paramsMap = Arguments.createMap();
                        paramsMap.putBoolean("isEnabled", enableVal == 1);
                        paramsMap.putString("expirationDate",
                                GomoreProfile.getString(mContext, GomoreProfile.KEY_GOMORE_EXPIRATION, ""));

                        sendEventToJS(mContext, EVENT_STAMINA_LEVEL, paramsMap);
                    }
                }
            }.start();
        }
    }

    @ReactMethod
    public void startRestingHR(){
        mRestingHRHelper.startMeasure();

    }

    @ReactMethod
    public void stopRestingHR(final Promise promise){
        // stopMeasure runs on its own thread and its int result resolves the promise; nothing here
        // rejects it.
        new Thread() {
            public void run() {
                int result = mRestingHRHelper.stopMeasure();
                promise.resolve(result);
            }
        }.start();
    }

    @ReactMethod
    public void pauseRestingHR(){
        mRestingHRHelper.pauseMeasure();
    }

    @ReactMethod
    public void cancelRestingHR(){
        mRestingHRHelper.cancelMeasure();
    }


    /**
     * Scans the running services reported by ActivityManager and matches on GomoreService's fully
     * qualified class name.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GomoreService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /////////// --------- For Debug --------- ////////////////

    @ReactMethod
    public void setDebug(boolean debug){
        // Each debug setter calls getMode afterwards, so JS learns the new state from an
        // EVENT_DEBUG event rather than a return value.
        DEBUG = debug;
        getMode();
    }

    @ReactMethod
    public void startWorkout(int type) {
        // Simulates a device system command: type becomes the command id and the value "0" is
        // sent, while stopWorkout sends "2" for the same id.
        Intent systemEventIntent = new Intent(BleConstants.ACTION_BLE_SYSTEMSERVICE_CHANGE);
        systemEventIntent.putExtra(BleConstants.EXTRA_DATA_SYSTEM_COMMANDID, type);
        systemEventIntent.putExtra(BleConstants.EXTRA_DATA_SYSTEM_VALUE, "0");
        mContext.sendBroadcast(systemEventIntent);
    }

    @ReactMethod
    public void stopWorkout(int type) {
        Intent systemEventIntent = new Intent(BleConstants.ACTION_BLE_SYSTEMSERVICE_CHANGE);
        systemEventIntent.putExtra(BleConstants.EXTRA_DATA_SYSTEM_COMMANDID, type);
        systemEventIntent.putExtra(BleConstants.EXTRA_DATA_SYSTEM_VALUE, "2");
        mContext.sendBroadcast(systemEventIntent);
    }

    @ReactMethod
    public void updateHR() {
        // Math.random() is in [0,1), so randHR falls in 80..149; for example 0.5 gives 35 + 80 =
        // 115. The health id 6 is sent as given and the value travels as a string.
        int randHR = (int) (Math.random() * 70) + 80;
        Intent heartRateIntent = new Intent(BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE);
        heartRateIntent.putExtra(BleConstants.EXTRA_DATA_HEALTHDATA_HEALTHID, 6);
        heartRateIntent.putExtra(BleConstants.EXTRA_DATA_HEALTHDATA_VALUE, randHR+"");
        mContext.sendBroadcast(heartRateIntent);
    }

    @ReactMethod
    public void setNetworkProvider(boolean use) {
        USE_NETWORK_PROVIDER = use;
        getMode();
    }

    @ReactMethod
    public void getMode(){
        WritableMap paramsMap = Arguments.createMap();
        paramsMap.putString("type", "debug");
        paramsMap.putBoolean("network", USE_NETWORK_PROVIDER);
        paramsMap.putBoolean("debugMode", DEBUG);
        paramsMap.putString("debugMsg", GomoreProfile.getString(mContext, GomoreProfile.KEY_DEBUG_MESSAGE, ""));
        sendEventToJS(mContext, EVENT_DEBUG, paramsMap);
    }

    @ReactMethod
    public void getGomoreProfile(Callback cb) {
        // The callback receives the stored gomore user id, which is null when none has been saved.
        GomoreProfile.UserInfo userInfo = GomoreProfile.getUserInfo(mContext);
        cb.invoke(userInfo.gomoreUserId);
    }

    @ReactMethod
    public void checkRunningWorkoutStatus(final int epochtime, final Callback cb) {
        new Thread() {
            public void run() {
                Date date = new Date(epochtime * 1000L);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Truncating to local midnight and then adding one calendar day gives the
                // half-open range [from, to); across a daylight-saving change the day is 23 or 25
                // hours, so to - from is not always 86400.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                int from = (int) (calendar.getTime().getTime() / 1000);

                calendar.add(Calendar.DATE, 1);
                int to = (int) (calendar.getTime().getTime() / 1000);
                Log.d(TAG, "checkRunningWorkoutStatus from: " + from + ", to: " + to);

                File dir = new File(mContext.getFilesDir() + "/Activity/running");
                WritableArray resultArr = new WritableNativeArray();
                if(dir.exists()) {
                    for (File file : dir.listFiles()) {
                        try {
                            if(!file.isDirectory()) {
                                continue;
                            }
                            String dirName = file.getName();
                            // Example: folder "1500000000_1500001800" gives start 1500000000 and
                            // stop 1500001800; a name without '_' throws and is caught below.
                            String[] time = dirName.split("_");
                            int start = Integer.parseInt(time[0]);
                            int stop = Integer.parseInt(time[1]);
                            if(start >= from && start < to) {
                                WritableMap map = new WritableNativeMap();
                                map.putInt("start", start);
                                map.putInt("stop", stop);
                                // The folder path is rebuilt from the parsed numbers and passed to
                                // getWorkoutGomoreStatus for the text summary.
                                map.putString("desc", getWorkoutGomoreStatus(
                                        dir.getAbsolutePath() + "/" + start + "_" + stop));
                                resultArr.pushMap(map);
                            }
                        }
                        catch(Exception e) {
                            Log.e(TAG, "getRoutesByDateEpochtime search error", e);
                        }
                    }
                }
                else {
                    Log.d(TAG, dir.getAbsolutePath() + " not exists");
                }
                // When the folder is missing or nothing matches, the callback receives an empty
                // array.
                cb.invoke(resultArr);
            }
        }.start();

    }

    @ReactMethod
    public void checkRestingHRStatus(final int epochtime, final Callback cb) {
        new Thread() {
            public void run() {
                Date date = new Date(epochtime * 1000L);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                int from = (int) (calendar.getTime().getTime() / 1000);

                calendar.add(Calendar.DATE, 1);
                int to = (int) (calendar.getTime().getTime() / 1000);
                Log.d(TAG, "checkRestingHRStatus from: " + from + ", to: " + to);

                File dir = new File(mContext.getFilesDir() + "/RestingHR_debug");
                WritableArray resultArr = new WritableNativeArray();
                if(dir.exists()) {
                    for (File file : dir.listFiles()) {
                        try {
                            if(!file.isDirectory()) {
                                continue;
                            }
                            String dirName = file.getName();
                            int time = Integer.parseInt(dirName);
                            if(time >= from && time < to) {
                                WritableMap map = new WritableNativeMap();
                                map.putInt("start", time);
                                map.putInt("stop", time + 3 * 60);
                                map.putString("desc", FileUtility.readFile(dir.getAbsolutePath() + "/" + dirName,
                                        RestingHRHelper.FILE_RESULT));
                                resultArr.pushMap(map);
                            }
                        }
                        catch(Exception e) {
                            Log.e(TAG, "checkRestingHRStatus search error", e);
                        }
                    }
                }
                else {
                    Log.d(TAG, dir.getAbsolutePath() + " not exists");
                }
                cb.invoke(resultArr);
            }
        }.start();
    }

    /**
     * Builds a text summary from two JSON files in a workout folder. file_workout_upload gives
     * "withGomore: Y" or "N", the type id when Y, and any debug message. file_workout adds the
     * workout id and stamina level. Each file sits in its own try, so a missing or malformed file
     * is skipped without losing the other's text.
     */
    private String getWorkoutGomoreStatus(String folderPath) {
        String desc = "";
        try {
            File f = new File(folderPath + "/file_workout_upload");
            if(f.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(f));
                String line;
                StringBuilder sb = new StringBuilder();
                // Lines are joined without separators, which is harmless for JSON but would merge
                // any line-based text.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                JSONObject json = new JSONObject(sb.toString());
                boolean status = json.getInt("withGomore") == 1;
                desc += "withGomore: " + (status?"Y":"N");
                if(status) {
                    desc += ", type: " + json.getString("typeId");
                }
                desc += "\n";

                String debugMsg = json.optString("debugMsg", "");
                if(!TextUtils.isEmpty(debugMsg)) {
                    desc += debugMsg + "\n";
                }
            }
        }
        catch(Exception e) {}
        try {
            File f = new File(folderPath + "/file_workout");
            if(f.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(f));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                JSONObject json = new JSONObject(sb.toString());
                desc += "workoutID: " + json.getString("user_workout_id") + ", " +
                        " level: " + json.getDouble("stamina_level");
            }
        }
        catch(Exception e) {}

        // Only when neither file contributed anything does the result become "error version".
        if(TextUtils.isEmpty(desc)) {
            desc = "error version";
        }
        return desc;
    }
    /**
     * Send a event to JS
     * @param reactContext: React instance
     * @param eventName: The name of event to fire
     * @param params: The params send to JS
     */
    public static void sendEventToJS(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        // Events are dropped, not queued, when the context is null or has no active JS instance.
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * Copies the app's internal files/Activity tree to an Activity folder on external storage;
     * nothing is copied when external storage is not writable or the source is missing.
     */
    @ReactMethod
    public void dumpActivity() {
        Log.d(TAG, "START dump Activity");

        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // java.io.File collapses the doubled slashes, so this resolves to the app's
                // files/Activity folder under the data directory.
                String currentFolderPath="//data//"+mContext.getPackageName()+"//files//Activity//";
                String backupFolderPath="Activity//";
                File currentFolder = new File(data, currentFolderPath);
                File backupFolder = new File(sd, backupFolderPath);

                if (currentFolder.exists()) {
                    copyFolder(currentFolder, backupFolder);
                }
                Log.d(TAG, "dump Activity done~");
            }
            else {
                Log.d(TAG, "dump Activity Fail :cannot Write");
            }
        } catch (Exception e) {
            Log.d(TAG, "dump Activity Exception", e);
        }
    }

    /**
     * Works like dumpActivity, but for files/RestingHR_debug, copied to a RestingHR folder on
     * external storage.
     */
    @ReactMethod
    public void dumpRestingHR() {
        Log.d(TAG, "START dump RestingHR");

        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentFolderPath="//data//"+mContext.getPackageName()+"//files//RestingHR_debug//";
                String backupFolderPath="RestingHR//";
                File currentFolder = new File(data, currentFolderPath);
                File backupFolder = new File(sd, backupFolderPath);

                if (currentFolder.exists()) {
                    copyFolder(currentFolder, backupFolder);
                }
                Log.d(TAG, "dump RestingHR done~");
            }
            else {
                Log.d(TAG, "dump RestingHR Fail :cannot Write");
            }
        } catch (Exception e) {
            Log.d(TAG, "dump RestingHR Exception", e);
        }
    }

    /**
     * Recursive copy: each call recreates one directory level with mkdir, so only the parent of
     * the top destination must already exist. Files are streamed in 1 KB chunks and overwrite any
     * existing destination file.
     */
    public static void copyFolder(File srcFolderPath, File destFolderPath) throws IOException {
        if (srcFolderPath.isDirectory()) {
            if (!destFolderPath.exists()) {
                destFolderPath.mkdir();
            }
            String[] f = srcFolderPath.list();
            for (String file : f) {
                File srcFile = new File(srcFolderPath, file);
                File destFile = new File(destFolderPath, file);
                copyFolder(srcFile, destFile);
            }
        }
        else{
            InputStream in = new FileInputStream(srcFolderPath);
            OutputStream out = new FileOutputStream(destFolderPath);

            byte[] buffer = new byte[1024];
            int length;

            while ((length = in.read(buffer)) > 0){
                out.write(buffer, 0, length);
            }

            in.close();
            out.close();
        }
    }
}
