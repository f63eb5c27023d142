/*
 * A foreground service that records hardware step-counter readings, turns them into per-minute
 * step records and saves them. Each sensor event becomes an Exercise sample, adjusted against a
 * daily baseline once a reset is active. The sample is appended to mExerciseList and pushed both
 * to JS and as a broadcast. processExerciseData groups the list into one-minute records, saves
 * them through BLEDBConstants and clears the list. It runs every 15 minutes, on unbind and after a
 * date change. mExerciseList is the shared state and is locked on itself, while mResetCount and
 * mIsNeedReset carry the baseline across days.
 */
package com.galdador.android.liquidlife.healthdata;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.MyBroadcastReceiver;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.ble.BleConstants;
import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Calendar;

public class HealthDataService extends Service implements SensorEventListener{

    final static private String TAG = "HealthDataService";

    /**
     * Returned by every onBind, so bound clients reach this instance through
     * ServiceBinder.getService.
     */
    private final IBinder mBinder = new ServiceBinder();
    private SensorManager mSensorManager;
    /**
     * The raw counter value subtracted from readings while mIsNeedReset is true. It is set from
     * mLastCount on a date change, or from the event itself when the event's day differs from
     * today.
     */
    private float mResetCount;
    private boolean mIsNeedReset;
    /**
     * The raw counter value of the latest sample, which becomes the baseline at a day change.
     */
    private float mLastCount;
    /**
     * Wall-clock time minus time since boot, taken in onCreate. Adding event.timestamp/1000000
     * turns sensor time into epoch milliseconds. For example, a wall clock of 1000000 ms and an
     * elapsed time of 200000 ms give an offset of 800000, so an event at 300000000000 ns maps to
     * 1100000 ms.
     */
    private long mTimeOffset;
    /**
     * Created in onCreate, so it posts to the thread that runs onCreate.
     */
    private Handler mHandler;

    /**
     * Registered in onCreate through MyService.registerReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver mUpdateReceiver = new MyBroadcastReceiver() {
        @Override
        public String[] actions() {
            return new String[]{
                    Intent.ACTION_DATE_CHANGED,
            };
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action:" +action);
            // If the newest stored sample is from an earlier day, its raw counter value becomes
            // the baseline and pending samples are flushed. JS and listeners are then sent 0.
            // When the list is empty, the latest raw counter value becomes the baseline.
            if (action.equals(Intent.ACTION_DATE_CHANGED)) {
                mIsNeedReset = true;
                if(mExerciseList.size()!=0) {
                    synchronized (mExerciseList) {
                        if(!convertToDate(mExerciseList.get(mExerciseList.size()-1).timestamp).equals(convertToDate(System.currentTimeMillis()))) {
                            mResetCount = mLastCount;
                            processExerciseData();
                        }
                    }

                    // Zero is sent whenever the list was non-empty, even when its newest sample is
                    // already from today and nothing was flushed.
                    WritableMap params = Arguments.createMap();
                    params.putInt(BleConstants.EXTRA_DATA_HEALTHDATA_HEALTHID, 0);
                    params.putString(BleConstants.EXTRA_DATA_HEALTHDATA_VALUE, String.format("%d", 0));
                    sendEventToJS(context, BleConstants.BLE_HEALTHDATA_CHANGE_EVENTNAME, params);
                    broadcastHealthDataService(0, String.format("%d", 0));
                } else {
                    mResetCount = mLastCount;
                }
            }
        }
    };

    /**
     * Pending samples in arrival order, with cumulative (not per-event) step values. Code that
     * walks or changes the list synchronizes on it.
     */
    private ArrayList<Exercise> mExerciseList = new ArrayList<>();

    /**
     * Re-posts itself after each run, so batches repeat every 900000 ms (15 minutes) until
     * onDestroy removes the callback.
     */
    private Runnable mUpdateBatchTask = new Runnable() {
        @Override
        public void run() {
            processExerciseData();
            // repeat every 15 minutes
            mHandler.postDelayed(this, 900000L);
        }
    };

    @Override
    public void onCreate() {;
        super.onCreate();
        mResetCount = 0;
        mIsNeedReset = false;
        mHandler = new Handler();
        MyService.registerReceiver(this, (MyBroadcastReceiver) mUpdateReceiver);
        // The first batch runs 15 minutes after creation, not immediately.
        mHandler.postDelayed(mUpdateBatchTask, 900000L);
        // Computed once, so a later change to the wall clock is not reflected in sample
        // timestamps.
        mTimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        MyService.startForeground(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent){
        Log.d(TAG, "onUnbind");
        // Flushes pending samples when clients unbind, so they are saved before a possible
        // destroy.
        processExerciseData();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Stopping the timer, the receiver and the sensor ends all three sources of new work.
        // Samples still pending at this point are not saved here.
        mHandler.removeCallbacks(mUpdateBatchTask);
        unregisterReceiver(mUpdateReceiver);
        unregisterStepCountSensor();
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // sensor event timestamps are in nanoseconds since boot
        synchronized (mExerciseList) {
            Log.d(TAG, "time:" + convertToDate(mTimeOffset + event.timestamp/1000000) + " " + convertToTime(mTimeOffset + event.timestamp/1000000));

            Exercise data = new Exercise();
            // If the event falls on a different day from today, its own raw value becomes the
            // baseline and this sample records 0 steps. For example, a reading of 5000 gives a
            // baseline of 5000 and a step value of 0.
            if (!convertToDate(System.currentTimeMillis()).equals(convertToDate(mTimeOffset + event.timestamp/1000000))) {
                mIsNeedReset = true;
                mResetCount = event.values[0];
            }

            // Once a reset is active, a baseline of 4000 and a reading of 4250 store 250. Before
            // any reset, the raw counter since boot is stored as it is.
            if (mIsNeedReset) {
                data.step = event.values[0] - mResetCount;
            } else {
                data.step = event.values[0];
            }
            data.timestamp = mTimeOffset + event.timestamp/1000000;
            // Kept so that the date-change receiver can use the newest raw value as the next
            // baseline.
            mLastCount = event.values[0];
            Log.d(TAG, " step:" + data.step + " time:" + data.timestamp);
            mExerciseList.add(data);

            WritableMap params = Arguments.createMap();
            params.putInt(BleConstants.EXTRA_DATA_HEALTHDATA_HEALTHID, 0);
            // Math.round on a float returns an int, which suits the %d format.
            params.putString(BleConstants.EXTRA_DATA_HEALTHDATA_VALUE, String.format("%d", Math.round(data.step)));
            sendEventToJS(this, BleConstants.BLE_HEALTHDATA_CHANGE_EVENTNAME, params);
            broadcastHealthDataService(0, String.format("%d", Math.round(data.step)));

            Log.d(TAG,"mResetCount:" + mResetCount + " mIsNeedReset:"+ mIsNeedReset);
            Log.d(TAG,"record size:" + mExerciseList.size());
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Checks only the declared system feature. registerStepCountSensor also requires
     * getDefaultSensor to return a sensor.
     */
    public boolean isSupportSensorStepCount() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
    }

    /**
     * Builds a local-time year/month/day key without zero padding, with the month shifted because
     * Calendar.MONTH starts at 0. It is used to test whether two instants fall on the same day.
     */
    public String convertToDate(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Uses Calendar.HOUR, which is the 12-hour field, and is used only in log output.
     */
    public String convertToTime(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND)+ ":" + calendar.get(Calendar.MILLISECOND);
    }

    /**
     * Called by HealthDataManager once it connects. mSensorManager is assigned only on supported
     * devices, which is why unregisterStepCountSensor checks it for null.
     */
    public void registerStepCountSensor() {
        if (isSupportSensorStepCount()) {
            mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            Sensor mSensorStepCount = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

            if (mSensorStepCount != null) {
                mSensorManager.registerListener(this,
                        mSensorStepCount, SensorManager.SENSOR_DELAY_UI);
                // Registration clears any active reset, so readings are stored raw until a day
                // change sets a baseline.
                mIsNeedReset = false;
            }else{
                Log.d(TAG, "Count sensor not available!");
            }
        }
    }

    public void unregisterStepCountSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }


    public void checkDateChanged(int step, long elapsedTime) {
    }

    /**
     * i is the first sample of the current window and j scans forward. When sample j is 60000 ms
     * or more after sample i, the window i..j-1 becomes one record and j starts the next window.
     * Its time is sample i's timestamp in seconds, and its steps are last minus first. Example:
     * values 100, 110 and 130 within one minute give 30 steps.
     */
    public void processExerciseData() {
        Log.d(TAG, "calculate to batch and save:" +convertToDate(System.currentTimeMillis()) + " "+convertToTime(System.currentTimeMillis()));
        int i = 0;
        int j = 0;
        ArrayList<CustomizeType.HealthDataStruct> healthdataList= new ArrayList<>();

        // group the samples into per-minute step records
        synchronized (mExerciseList) {
            // With fewer than two samples, nothing is saved and the single sample waits for the
            // next run.
            if (mExerciseList.size() > 1) {
                // j only advances through the middle branch, which is reached only while j is not
                // the last index. So the loop ends only through the first branch's clear.
                while (i < mExerciseList.size() && j < mExerciseList.size()) {
                    Exercise exercise = mExerciseList.get(i);
                    // The final window is stamped with sample j's time, unlike the other windows,
                    // which use sample i's time.
                    if (mExerciseList.get(j).timestamp < (exercise.timestamp + 60000) && j == mExerciseList.size() - 1) { // < 1 min ,next is last
                        CustomizeType.HealthDataStruct healthdata = new CustomizeType.HealthDataStruct(
                                mExerciseList.get(j).timestamp / 1000,
                                1,
                                (int) (mExerciseList.get(j).step - exercise.step));
                        healthdataList.add(healthdata);
                        Log.d(TAG, "last " + mExerciseList.get(j - 1).step + " :" + convertToTime(mExerciseList.get(j - 1).timestamp)
                                + " / " + exercise.step + ":" + convertToTime(exercise.timestamp) + " i:" +i + " j:" + j);
                        mExerciseList.clear();
                        continue;
                    } else if (mExerciseList.get(j).timestamp < (exercise.timestamp + 60000)) { // < 1 min and next is not last, j++
                        j++;
                        Log.d(TAG, "time < 1 min " + mExerciseList.get(j - 1).step + " :" +convertToTime(mExerciseList.get(j - 1).timestamp)
                                + " / " + exercise.step + ":" + convertToTime(exercise.timestamp) + " i:" +i + " j:" + j);
                        continue;
                    } else if (mExerciseList.get(j).timestamp >= (exercise.timestamp + 60000)) { // >= 1 min, add to record
                        // A one-sample window records no steps, since last minus first is 0.
                        if(i != j - 1) {
                            CustomizeType.HealthDataStruct healthdata = new CustomizeType.HealthDataStruct(
                                    exercise.timestamp / 1000,
                                    1,
                                    (int) (mExerciseList.get(j - 1).step - exercise.step));
                            healthdataList.add(healthdata);
                            Log.d(TAG, "comp " + mExerciseList.get(j - 1).step + " :" + convertToTime(mExerciseList.get(j - 1).timestamp)
                                    + " / " + exercise.step + ":" + convertToTime(exercise.timestamp) + " i:" +i + " j:" + j);
                        } else {
                            CustomizeType.HealthDataStruct healthdata = new CustomizeType.HealthDataStruct(
                                    exercise.timestamp / 1000,
                                    1,
                                    0);
                            healthdataList.add(healthdata);
                            Log.d(TAG, "step 1:" + exercise.step + " timestamp:" + convertToTime(exercise.timestamp) + " i:" +i + " j:" + j);
                        }
                        // Sample j opens the next window.
                        i = j;
                    }
                }

                // All records from this batch are saved in one call, after the list has already
                // been cleared in the first branch.
                BLEDBConstants.HealthData.saveHealthDataFromCP(this, healthdataList);
                mExerciseList.clear();
            }
        }
    }

    /**
     * The event is dropped when the React context is missing or has no active instance, so it is
     * not queued for later.
     */
    private void sendEventToJS(Context context, String eventName, @Nullable WritableMap params) {
        Log.d(TAG, "HealthData device sendEventToJS :" +eventName );
        MainApplication mainApplication = (MainApplication)context.getApplicationContext();
        ReactContext reactContext = mainApplication.getReactContext();
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
        }
    }

    /**
     * Sent alongside each JS event, so that non-JS listeners receive the same id and value.
     */
    private void broadcastHealthDataService(int healthdataID, String value) {
        Intent intent = new Intent(BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE);
        intent.putExtra(BleConstants.EXTRA_DATA_HEALTHDATA_HEALTHID, healthdataID);
        intent.putExtra(BleConstants.EXTRA_DATA_HEALTHDATA_VALUE, value);
        sendBroadcast(intent);
    }

    public class ServiceBinder extends Binder {
        /**
         * Returns the enclosing service, so bound clients call its methods directly.
         */
        HealthDataService getService() {
            return HealthDataService.this;
        }
    }

    /**
     * A single sensor sample. step holds the raw or baseline-adjusted cumulative count, and
     * timestamp holds epoch milliseconds.
     */
    class Exercise {
        float step;
        long  timestamp;
    }

}
