/*
 * React Native bridge module that lets JavaScript schedule and cancel the app's sync jobs and
 * store login, profile and device settings. Most methods either write values through
 * SharedPrefHelper or build a JobInfo from one of the task classes and hand it to the system
 * JobScheduler. onLogout instead runs seven upload tasks at once on its own thread pool. Each
 * UploadRunnable counts its finish, and its success, while holding this module's lock. When the
 * count reaches seven, checkJobStatus emits onJobFinishedWhenLogout to JavaScript. isTokenExpire
 * and that event both read the "TOKEN_EXPIRE" preference, where 1 means the token has expired.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.ble.Report;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.gomore.GomoreProfile;
import com.galdador.android.liquidlife.util.Config;
import com.galdador.android.liquidlife.util.SharedPrefHelper;
import com.galdador.android.message.NotificationUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncManager extends ReactContextBaseJavaModule {
    private static final String TAG = SyncManager.class.getSimpleName();

    public static final String EVENT_TOKEN_EXPIRE = "onTokenExpired";


    /**
     * Holds the context given to the constructor. It is used for preference access and, in
     * checkJobStatus, for getJSModule to reach the JavaScript event emitter.
     */
    private final ReactContext mContext;


    public SyncManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module through NativeModules under this exact name, so renaming
        // it breaks every caller.
        return "SyncManager";
    }

    @ReactMethod
    public void clearAllJob() {
        // Clears the cached health current data before the jobs are cancelled. cancelAll removes
        // every job this app has scheduled, including the periodic upload jobs, so
        // startScheduleJob must run again to resume syncing.
        CustomizeType.HealthCurrentData.clear(getReactApplicationContext());

        JobScheduler jobScheduler = (JobScheduler) getReactApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.cancelAll();

        Log.d(TAG, "clearAllJob");
    }

    @ReactMethod
    public void fetchHealthDataFromServer(int startEpochtime, int endEpochtime, int delaySec, int deadlineSec, boolean reschedule) {
        JobScheduler jobScheduler = (JobScheduler) getReactApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Both times are epoch seconds held in an int. The delay, deadline and reschedule values
        // are passed through unchanged to DownloadRecordTask, which defines their meaning.
        JobInfo jobInfo = DownloadRecordTask.getJobConfig(getReactApplicationContext(),
                startEpochtime, endEpochtime, delaySec, deadlineSec, reschedule);
        jobScheduler.schedule(jobInfo);
    }

    @ReactMethod
    public void updateProfile(ReadableMap profileMap, boolean sync) {
        Log.d(TAG, "updateProfile immediate: " + sync);
        Context context = getReactApplicationContext();
        Profile profile = new Profile(profileMap);
        Locale locale = context.getResources().getConfiguration().locale;
        // The country comes from the device locale. It is upper-cased with Locale.US so that the
        // result does not change with the device's default locale.
        profile.countryCode = locale.getCountry().toUpperCase(Locale.US);
        SharedPrefHelper.saveObj(context, SharedPrefHelper.KEY_PROFILE, profile);

        // Epoch seconds as an int, used as the timestamp of the weight record.
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        // Converts kilograms to grams by truncating, so 70.5 kg gives 70500. loginNative rounds
        // instead, so the two paths can differ by one gram for the same weight.
        int weightG = (int) (profile.getWeightKG() * 1000.0);
        // A zero weight, whether absent or below 1 g, stores no record and sends no change notice.
        // The profile is still saved and uploaded.
        if (weightG != 0) {
            ArrayList<CustomizeType.HealthDataStruct> healthdataList = new ArrayList<CustomizeType.HealthDataStruct>();
            // Type code 0x1000 is the same code that loginNative merges and that
            // notifyHealthCurrentChanged receives below.
            CustomizeType.HealthDataStruct healthStruct =
                    new CustomizeType.HealthDataStruct(currentTime, 0x1000, weightG);
            healthdataList.add(healthStruct);
            BLEDBConstants.HealthData.saveHealthDataFromCP(context, healthdataList);

            // getCurrentActivity is null when no activity is attached. In that case only the
            // notification is skipped; the record is already saved.
            if (getCurrentActivity() != null) {
                ((MainApplication) getCurrentActivity().getApplication())
                        .getHealthCurrentManager()
                        .notifyHealthCurrentChanged(0x1000);
            }
        }

        // Runs last, after the profile and the weight record have been stored locally. The sync
        // flag is passed through to EditProfileTask.
        EditProfileTask.updateProfile(context, sync);
    }

    @ReactMethod
    public void loginNative(int userId, String token, ReadableMap profileMap) {
        Log.d(TAG, "setProfile userId: " + userId +
                ", profileMap: " + profileMap);

        Context context = getReactApplicationContext();
        // Store token and user ID
        SharedPrefHelper.saveString(context, SharedPrefHelper.KEY_TOKEN, token);
        SharedPrefHelper.saveInt(context, SharedPrefHelper.KEY_USER_ID, userId);

        // Only a map with "weight" is treated as a full profile. Without it, the device settings
        // flag is set to 1, which stops handleDeviceSettingsFromOldVersion from running its
        // migration later.
        if (profileMap.hasKey("weight")) {
            Profile profile = new Profile(profileMap);
            Locale locale = context.getResources().getConfiguration().locale;
            profile.countryCode = locale.getCountry().toUpperCase(Locale.US);

            SharedPrefHelper.saveObj(context, SharedPrefHelper.KEY_PROFILE, profile);
            // Math.round gives a long, which is cast to int, so 65.4 kg becomes 65400 g. The grams
            // are then merged as a decimal string under type code 0x1000.
            int weightG = (int) Math.round((profile.getWeightKG() * 1000.0));
            CustomizeType.HealthCurrentData.mergeData(getReactApplicationContext(), 0x1000, String.valueOf(weightG));
        } else {
            SharedPrefHelper.saveInt(mContext, DeviceSettings.FLAG_DEVICE_SETTINGS, 1);
        }
        if (profileMap.hasKey("restingHR")) {
            // A resting heart rate of 0 is not written, so any value saved earlier is kept.
            if (profileMap.getInt("restingHR") != 0)
                GomoreProfile.setRestingHR(getReactApplicationContext(), profileMap.getInt("restingHR"));
        }
        if (profileMap.hasKey("staminaLevel")) {
            // The double from JavaScript is narrowed to float before it is stored.
            GomoreProfile.saveFloat(getReactApplicationContext(), GomoreProfile.KEY_STAMINA_LEVEL, (float) profileMap.getDouble("staminaLevel"));
        }
    }

    @ReactMethod
    public void setDeviceSettings(ReadableMap deviceSettingMap) {
        Log.d(TAG, "saveDeviceSettings: " + deviceSettingMap);
        int clockfaceId = deviceSettingMap.getInt(DeviceSettings.KEY_CLOCK_FACE_ID);
        String timezoneId = deviceSettingMap.getString(DeviceSettings.KEY_TIME_ZONE_ID);
        int quickKey = deviceSettingMap.getInt(DeviceSettings.KEY_QUICK_KEY);
        int themeId = deviceSettingMap.getInt(DeviceSettings.KEY_THEME_ID);
        List<String> notificationList = new ArrayList<>();
        ReadableArray array = deviceSettingMap.getArray(DeviceSettings.KEY_NOTIFICATIONS);
        // Copies the notification package names in array order.
        for (int i = 0; i < array.size(); i++) {
            notificationList.add(array.getString(i));
        }

        DeviceSettings deviceSettings = new DeviceSettings(clockfaceId, timezoneId, quickKey, themeId, notificationList);
        SharedPrefHelper.saveObj(mContext, SharedPrefHelper.KEY_DEVICE_SETTINGS, deviceSettings);

        // Setting the flag after the save keeps handleDeviceSettingsFromOldVersion from
        // overwriting these settings.
        SharedPrefHelper.saveInt(mContext, DeviceSettings.FLAG_DEVICE_SETTINGS, 1);
    }

    @ReactMethod
    public void handleDeviceSettingsFromOldVersion(int clockfaceId, String timezoneId, int quickKey, int themeId) {
        // The flag reads as 0 until setDeviceSettings, this method's thread, or loginNative
        // without a weight has set it to 1.
        int flag_device_settings = SharedPrefHelper.getInt(mContext, DeviceSettings.FLAG_DEVICE_SETTINGS, 0);

        Log.d(TAG, "handleDeviceSettingsFromOldVersion: " + flag_device_settings);

        if (flag_device_settings == 0) {
            // The work runs on a plain background thread, and the method returns before the
            // settings are saved.
            new Thread() {
                @Override
                public void run() {
                    // The result is split on ";" below, so it is expected to be a
                    // semicolon-separated list of package names. An empty result leaves the
                    // notification list empty.
                    String notifications = NotificationUtils.getPackageName(mContext);
                    List<String> notificationList = new ArrayList<>();
                    // Reads the file named after the package plus "_preferences", which is the
                    // default SharedPreferences file that older settings used.
                    SharedPreferences sp = mContext.getSharedPreferences(
                            mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    if (!TextUtils.isEmpty(notifications)) {
                        String[] all_app = notifications.split(";");
                        for (String packageName : all_app) {
                            // A package is kept only if its stored boolean is true. A missing
                            // entry counts as false.
                            boolean isEnable = sp.getBoolean(packageName, false);
                            if (isEnable)
                                notificationList.add(packageName);
                        }
                    }

                    DeviceSettings deviceSettings = new DeviceSettings(clockfaceId, timezoneId, quickKey, themeId, notificationList);
                    SharedPrefHelper.saveObj(mContext, SharedPrefHelper.KEY_DEVICE_SETTINGS, deviceSettings);

                    SharedPrefHelper.saveInt(mContext, DeviceSettings.FLAG_DEVICE_SETTINGS, 1);

                    // The upload is scheduled only after the settings and the flag are saved, so
                    // the job sees the migrated values.
                    UploadDeviceSettingTask.scheduleJob(mContext);

                    Log.d(TAG, "save DeviceSettings clockfaceId: " + clockfaceId
                            + ", timezoneId: " + timezoneId + ", quickKey: " + quickKey
                            + ", themeId: " + themeId + ", notificationList: " + notificationList);
                }
            }.start();
        }
    }

    @ReactMethod
    public void updateDeviceSettings(ReadableMap deviceSettingMap) {
        String key = deviceSettingMap.getString("key");
        // A key that matches none of the cases is ignored. Each case reads "value" with the type
        // that its key needs.
        switch (key) {
            case DeviceSettings.KEY_CLOCK_FACE_ID:
                DeviceSettings.updateClockFace(mContext, deviceSettingMap.getInt("value"));
                break;
            case DeviceSettings.KEY_TIME_ZONE_ID:
                DeviceSettings.updateWorldClock(mContext, deviceSettingMap.getString("value"));
                break;
            case DeviceSettings.KEY_NOTIFICATIONS:
                // For notifications, "value" is a map holding "packageName" and "enabled" and
                // turns one package on or off.
                ReadableMap readableMap = deviceSettingMap.getMap("value");
                DeviceSettings.updateNotification(mContext,
                        readableMap.getString("packageName"), readableMap.getBoolean("enabled"));
                break;
            case DeviceSettings.KEY_QUICK_KEY:
                DeviceSettings.updateQuickKey(mContext, deviceSettingMap.getInt("value"));
                break;
            case DeviceSettings.KEY_THEME_ID:
                DeviceSettings.updateTheme(mContext, deviceSettingMap.getInt("value"));
                break;
        }
    }

    @ReactMethod
    public void sendAppVersion() {
        EditProfileTask.updateAppVersion(mContext);
    }

    @ReactMethod
    public void sendDeviceInfo() {
        EditProfileTask.updateDeviceInfo(mContext);
    }


    @ReactMethod
    public void startScheduleJob() {
        // Signals a change for type code 831 before the jobs are scheduled. As in updateProfile,
        // the signal is skipped when no activity is attached.
        if (getCurrentActivity() != null) {
            ((MainApplication) getCurrentActivity().getApplication())
                    .getHealthCurrentManager()
                    .notifyHealthCurrentChanged(831);
        }

        JobScheduler jobScheduler = (JobScheduler) getReactApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // JobScheduler replaces a pending job that has the same ID, so calling this again does not
        // stack up duplicate jobs.
        JobInfo j1 = UploadRecordTask.getJobConfig(getReactApplicationContext());
        JobInfo j2 = UploadCurrentTask.getJobConfig(getReactApplicationContext());
        JobInfo j3 = UploadWorkoutTask.getJobConfig(getReactApplicationContext());
        jobScheduler.schedule(j1);
        jobScheduler.schedule(j2);
        jobScheduler.schedule(j3);

        Log.d(TAG, "schedule current & upload record & upload workout");
    }

    @ReactMethod
    public void rescheduleUploadTask() {

        // cancel current jobs
        JobScheduler jobScheduler = (JobScheduler) getReactApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels IDs 1, 2 and 5 (2 is UploadCurrentTask.JOB_ID) and then schedules the configs
        // afresh, so periodic timing restarts from now.
        jobScheduler.cancel(1);
        jobScheduler.cancel(2);
        jobScheduler.cancel(5);

        JobInfo j1 = UploadRecordTask.getJobConfig(getReactApplicationContext());
        JobInfo j2 = UploadCurrentTask.getJobConfig(getReactApplicationContext());
        JobInfo j3 = UploadWorkoutTask.getJobConfig(getReactApplicationContext());
        jobScheduler.schedule(j1);
        jobScheduler.schedule(j2);
        jobScheduler.schedule(j3);

    }

    @ReactMethod
    public void setDebug(boolean isDebug) {
        // Stored as 1 or 0. The log shows the server host that Config chooses after the change.
        SharedPrefHelper.saveInt(getReactApplicationContext(), SharedPrefHelper.KEY_DEBUG, isDebug ? 1 : 0);
        Log.d(TAG, "setDebug: " + isDebug + ", serverHost: " + Config.getServerHost(getReactApplicationContext()));
    }

    @ReactMethod
    public void testStartSyncJob(String job_name) {
        JobInfo jobInfo = null;
        // Each name picks one task config. Any other name, including null, falls through to the
        // final DownloadWorkoutListTask branch.
        if ("UploadRecord".equals(job_name)) {
            jobInfo = UploadRecordTask.getJobConfig(getReactApplicationContext());
        } else if ("UploadCurrent".equals(job_name)) {
            jobInfo = UploadCurrentTask.getJobConfig(getReactApplicationContext());
        } else if ("DownloadRecord".equals(job_name)) {
            Date d = new Date();
            // The window ends now and starts one calendar year earlier. Calendar handles leap
            // years, so the span is 365 or 366 days of seconds.
            int timeEnd = (int) (d.getTime() / 1000L);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.add(Calendar.YEAR, -1);
            int timeStart = (int) (cal.getTime().getTime() / 1000L);

            // Delay 0 and deadline 10 are passed through; reschedule is false.
            jobInfo = DownloadRecordTask.getJobConfig(getReactApplicationContext(),
                    timeStart, timeEnd, 0, 10, false);
        } else if ("EditProfile".equals(job_name)) {
            // The seven boolean flags are defined by EditProfileTask.getJobConfig.
            jobInfo = EditProfileTask.getJobConfig(getReactApplicationContext(),
                    true, false, false, true,
                    false, false, false);
        } else if ("UploadWorkout".equals(job_name)) {
            jobInfo = UploadWorkoutTask.getJobConfig(getReactApplicationContext());

        } else if ("UploadDeviceSetting".equals(job_name)) {
            jobInfo = UploadDeviceSettingTask.getJobConfig(getReactApplicationContext());
        } else {
            // This is the same one-year window as the DownloadRecord branch, used here for the
            // workout list download.
            Date d = new Date();
            int timeEnd = (int) (d.getTime() / 1000L);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.add(Calendar.YEAR, -1);
            int timeStart = (int) (cal.getTime().getTime() / 1000L);

            jobInfo = DownloadWorkoutListTask.getJobConfig(getReactApplicationContext(),
                    timeStart, timeEnd, 0, 1);
        }

        if (jobInfo != null) {
            JobScheduler jobScheduler = (JobScheduler) getReactApplicationContext().
                    getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfo);
        }
    }

    @ReactMethod
    public void testClearAllJob() {
        JobScheduler jobScheduler = (JobScheduler) getReactApplicationContext().
                getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels every job this app has scheduled, but unlike clearAllJob it leaves the cached
        // health current data in place.
        jobScheduler.cancelAll();
    }


    @ReactMethod
    public void uploadFCMToken() {
        UpdatedFCMTokenTask.updateToken(getReactApplicationContext());
    }

    @ReactMethod
    public void isTokenExpire(Callback callback) {
        int flag_token_expire = SharedPrefHelper.getInt(mContext,
                "TOKEN_EXPIRE", 0);
        // Reports true only when the flag is exactly 1. An absent flag reads as 0 and gives false.
        callback.invoke(flag_token_expire == 1);
    }

    @ReactMethod
    public void uploadLogReport(ReadableMap data) {
        Log.d("UploadLogReportTask", "uploadLogReport data = " + data);
        Report report = new Report(data);
        // The report is saved to preferences first, then the upload task is started with false.
        SharedPrefHelper.saveObj(mContext, SharedPrefHelper.KEY_REPORT, report);

        UploadLogReportTask.uploadLogReport(getReactApplicationContext(), false);
    }

    @ReactMethod
    public void onLogout() {
        // Both counters are reset before any task starts, so the earliest finish begins counting
        // from zero.
        doneJob = 0;
        successJob = 0;

        // A new pool is created on each call and holds five threads, so two of the seven tasks
        // wait for a free thread.
        mPool = Executors.newFixedThreadPool(5);
        // Seven tasks are submitted, matching CHECK_JOB_SIZE. Adding or removing one without
        // changing that constant means the event fires at the wrong count or never fires.
        mPool.execute(new UploadRunnable(new UploadRecordTask(getReactApplicationContext())));
        // The true argument marks the logout run. UploadCurrentTask then reports isPaired as
        // false, and UpdatedFCMTokenTask sends an empty token.
        mPool.execute(new UploadRunnable(new UploadCurrentTask(getReactApplicationContext(), true)));
        mPool.execute(new UploadRunnable(new UploadWorkoutTask(getReactApplicationContext())));
        mPool.execute(new UploadRunnable(new EditProfileTask(getReactApplicationContext())));
        mPool.execute(new UploadRunnable(new UploadGoalTask(getReactApplicationContext())));
        mPool.execute(new UploadRunnable(new UploadDeviceSettingTask(getReactApplicationContext())));
        mPool.execute(new UploadRunnable(new UpdatedFCMTokenTask(getReactApplicationContext(), true)));
        // The submitted tasks still run; the threads end once they are done.
        mPool.shutdown();
    }

    @ReactMethod
    public void updateGoal() {
        UploadGoalTask.updateGoal(getReactApplicationContext());
    }

    /**
     * Must equal the number of tasks that onLogout submits.
     */
    private final static int CHECK_JOB_SIZE = 7;
    private static final String EVENT_JOB_STATUS = "onJobFinishedWhenLogout";
    /**
     * These counters are changed only inside the synchronized block in UploadRunnable. volatile
     * makes the reset in onLogout visible to the pool threads.
     */
    private volatile int doneJob = 0;
    private volatile int successJob = 0;
    /**
     * Replaced on each onLogout call.
     */
    private ExecutorService mPool;

    private void checkJobStatus() {
        // Called under the module lock after each increment, so the count equals seven only once
        // per logout run.
        if (doneJob == CHECK_JOB_SIZE) {
            WritableMap event = Arguments.createMap();
            // success is true only when all seven tasks set their success field.
            event.putBoolean("success", successJob == CHECK_JOB_SIZE);
            int flag_token_expire = SharedPrefHelper.getInt(mContext,
                    "TOKEN_EXPIRE", 0);
            // isExpired reads the same "TOKEN_EXPIRE" flag that isTokenExpire reads.
            event.putBoolean("isExpired", flag_token_expire == 1);

            mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EVENT_JOB_STATUS, event);
        }
    }

    /**
     * Wraps a BasicJobTask so it can run on the logout pool and report its result to the module's
     * counters.
     */
    class UploadRunnable implements Runnable {
        private BasicJobTask mJob;

        public UploadRunnable(BasicJobTask job) {
            mJob = job;
        }

        @Override
        public void run() {
            // Runs the task synchronously on the pool thread, so success holds its final value
            // once this call returns.
            mJob.run();
            Log.d(TAG, mJob.TAG + ": " + mJob.success);
            // Jobs finish on several pool threads; count them atomically
            synchronized (SyncManager.this) {
                if (mJob.success)
                    successJob++;
                doneJob++;
                checkJobStatus();
            }
        }
    }
}
