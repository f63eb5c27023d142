/*
 * Runs a foreground service that connects to Google Fit, subscribes to step-count and heart-rate
 * recording, and once a minute copies new history into the app's health database. A HandlerThread
 * runs mFetchRunnable, which has StepDataHelper read heart rate and then one-minute step buckets
 * from the last saved time up to now. Each read advances a timestamp kept in shared preferences,
 * so the next read resumes there. CalculateHelper adds distance, active time and calories to step
 * points when a stored profile gives gender, height and weight. A bound client's Callback decides
 * whether connecting should turn Fit off instead.
 */
package com.galdador.android.liquidlife.healthdata;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.sync.Profile;
import com.galdador.android.liquidlife.util.SharedPrefHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessStatusCodes;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as both connection and failure listener of its own client, so every Fit connection outcome
 * arrives in this class. Clients in the same process reach the instance through LocalBinder.
 */
public class HealthFitService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    private static final String TAG= HealthFitService.class.getSimpleName();
    /**
     * Returned to every binding client; getService hands back this instance so the client can call
     * setCallback, connect and disableFit directly.
     */
    private final IBinder mBinder = new LocalBinder();

    private GoogleApiClient mClient = null;
    private static final String EXTRA_RESTART = "RESTART";
    public static final String EXTRA_STOP = "STOP";
    public static final String EXTRA_CLEAR = "CLEAR";
    /**
     * One minute in milliseconds: the gap between fetch rounds and also the wait before the first
     * round after a connection.
     */
    private static final long REFETCH_DELAY = 60_000l;
    private static final String EXTRA_DATE_CHANGE_ALARM = "DATE_CHANGED";

    /**
     * Single slot filled by the bound client; read on connect, on connection failure and when
     * disabling.
     */
    private Callback mCallback;
    /**
     * Looper thread for mHandler, so the blocking awaits inside StepDataHelper stay off the main
     * thread.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    private StepDataHelper mHelper;

    /**
     * disableFit is asked on connect and on connection failure to choose between recording and
     * turning Fit off; onDisableFitFinished reports the end of that path whichever way it goes.
     */
    public interface Callback {
        void unbindSelf();
        boolean disableFit();
        void onDisableFitFinished();
        void onFitConnectionFailed(ConnectionResult connectionResult);
    }

    public class LocalBinder extends Binder {
        HealthFitService getService() {
            return HealthFitService.this;
        }
    }

    /**
     * The old callback is told to unbind before it is replaced, so only one holder is kept;
     * passing null also unbinds the old one.
     */
    public void setCallback(Callback callback) {
        if (mCallback != null) {
            mCallback.unbindSelf();
        }
        mCallback = callback;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mThread = new HandlerThread(HealthFitService.class.getSimpleName(),Process.THREAD_PRIORITY_DEFAULT);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        Log.d(TAG, "onCreate GoogleApiClient");
        // Built here but not connected; the connection starts from onStartCommand or a bound
        // client's call to connect. History, Recording and Config APIs cover reading, subscribing
        // and disabling.
        mClient = new GoogleApiClient.Builder(this)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.RECORDING_API)
                .addApi(Fitness.CONFIG_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // The constructor loads the three saved timestamps, with -1 where none is stored yet.
        mHelper = new StepDataHelper();
        Log.d(TAG, "StepDataHelper: " + mHelper.getDescription());
        MyService.startForeground(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Pending fetches are dropped and the client disconnected before the looper thread is
        // quit.
        clearRegister();
        mThread.quit();
        super.onDestroy();
    }

    private void clearRegister() {
        // A null token removes every queued runnable and message, which is what ends the
        // self-reposting fetch loop.
        mHandler.removeCallbacksAndMessages(null);
        if (mClient.isConnected()) {
            mClient.disconnect();
        }

    }

    /**
     * Heart rate is read before steps. Each read has its own catch, so a failure or timeout in one
     * still lets the other run and the loop continue.
     */
    private Runnable mFetchRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mHelper.fetchHeartrate();
            } catch (Exception ex) {
                Log.w(TAG, "fetchHeartrate exception: ", ex);
            }
            try {
                mHelper.fetch();
            } catch (Exception ex) {
                Log.w(TAG, "fetchSteps exception: ", ex);
            }
            // Reposting itself keeps the loop going; it stops only when the handler's callbacks
            // are removed.
            mHandler.postDelayed(this, REFETCH_DELAY);
        }
    };

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        Log.d(TAG, "onConnected!!!");
        // The callback may ask for Fit to be turned off instead of recording; with no callback the
        // service records.
        if (mCallback != null && mCallback.disableFit()) {
            disableFit();
        } else {
            // Fills unset timestamps with now, so a first run reads only data from this moment on,
            // not earlier history.
            mHelper.preCheck();
            subscribe(DataType.TYPE_STEP_COUNT_DELTA);
            subscribe(DataType.TYPE_HEART_RATE_BPM);
            Log.d(TAG, "Start to register query desc: " + mHelper.getDescription());
            // Removing the runnable first keeps a reconnect from starting a second fetch loop
            // alongside the first.
            mHandler.removeCallbacks(mFetchRunnable);
            mHandler.postDelayed(mFetchRunnable, REFETCH_DELAY);

        }
    }

    /**
     * The request is asynchronous and its result is only logged, so a failed subscription does not
     * stop the fetch loop. An existing subscription still reports success, with its own status
     * code.
     */
    private void subscribe(final DataType dataType) {
        try {

            Fitness.RecordingApi.subscribe(mClient, dataType)
                    .setResultCallback(new ResultCallback<Status>() {

                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                if (status.getStatusCode()
                                        == FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED) {
                                    Log.i(TAG,
                                            dataType
                                                    + " Existing subscription for activity detected.");
                                } else {
                                    Log.i(TAG, dataType + " Successfully subscribed!");
                                }
                            } else {
                                Log.i(TAG, dataType + " There was a problem subscribing.");
                            }
                        }
                    });
        } catch (Exception e) {
            // Any exception thrown while issuing the request is logged here instead of reaching
            // onConnected.
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Only logs the cause; the fetch loop is not cancelled here.
     */
    @Override
    public void onConnectionSuspended(int i) {
        // If your connection to the sensor gets lost at some point,
        // you'll be able to determine the reason and react to it here.
        if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
            Log.e(TAG, "onConnectionSuspended: Connection lost.  Cause: Network Lost.");
        } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
            Log.e(TAG, "onConnectionSuspended: Connection lost.  Reason: Service Disconnected");
        } else {
            Log.e(TAG, "onConnectionSuspended i: " + i);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed: " + connectionResult + ", disableFit: " + (mCallback != null && mCallback.disableFit()));
        // A callback that wants Fit kept gets the failure result to act on. One that wants Fit off
        // is told disabling finished, since there is no connection to disable through. With no
        // callback the service stops itself.
        if (mCallback != null) {
            if (!mCallback.disableFit()) {
                mCallback.onFitConnectionFailed(connectionResult);
                return;
            }
            mCallback.onDisableFitFinished();
            return;
        }
        stopSelf();
    }

    public void connect() {
        Log.d(TAG, "connect SIGN_IN_MODE_REQUIRED");
        // Requiring sign-in makes the client insist on a signed-in account; the outcome arrives in
        // onConnected or onConnectionFailed.
        mClient.connect(GoogleApiClient.SIGN_IN_MODE_REQUIRED);
    }

    // Disables Google Fit for this app and drops the recording subscriptions
    public void disableFit(){
        Log.d(TAG, "GoogleApiClient isConnected: " + mClient.isConnected());
        // When connected, completion is reported from the asynchronous result, and unsubscribe is
        // issued right after the disable request without waiting for it. When not connected,
        // completion is reported at once so the caller is not left waiting.
        if (mClient.isConnected()) {
            Fitness.ConfigApi.disableFit(mClient).setResultCallback(new ResultCallback<Status>() {

                @Override
                public void onResult(@NonNull Status status) {
                    Log.d(TAG, "disableFit onResult: " + status);
                    if (mCallback != null) {
                        mCallback.onDisableFitFinished();
                    }
                }
            });
            unsubscribe();
            return;
        }
        if (mCallback != null) {
            mCallback.onDisableFitFinished();
        }
    }

    private void unsubscribe() {
        Log.d(TAG, "Unsubscribe isConnected: " + mClient.isConnected());
        // The unsubscribe calls need a connected client, so nothing is sent while disconnected.
        if (mClient.isConnected()) {
            unsubscribe(DataType.TYPE_STEP_COUNT_DELTA);
            unsubscribe(DataType.TYPE_HEART_RATE_BPM);
        }
    }

    /**
     * Asynchronous like subscribe; success or failure is only logged.
     */
    private void unsubscribe(final DataType dataType) {
        Fitness.RecordingApi.unsubscribe(mClient, dataType)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            Log.i(TAG, dataType + " Successfully unsubscribed");
                        } else {
                            Log.i(TAG, dataType + " Failed to unsubscribe");
                        }
                    }
                });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand intent: " + intent);
        // A null intent is what a sticky service receives when the system recreates it. That case,
        // a boot start and an alarm restart all lead to a connection attempt.
        if (intent == null || intent.getBooleanExtra(HealthFitBootReceiver.EXTRA_BOOT, false) || intent.getBooleanExtra(EXTRA_RESTART, false)) {
            connect();
        } else if (intent.getBooleanExtra(EXTRA_STOP, false)) {
            Log.d(TAG, "Stop Service");
            mHandler.removeCallbacksAndMessages(null);
            if (mCallback != null) {
                mCallback.unbindSelf();
            }
            // CLEAR also drops the Fit subscriptions and removes the saved timestamps from
            // preferences. mHelper's in-memory values stay as they were, but the service stops
            // right after.
            if (intent.getBooleanExtra(EXTRA_CLEAR, false)) {
                unsubscribe();
                mHelper.clear();
            }
            stopSelf();
        }
        // Sticky, so the system may recreate the service with a null intent, which reconnects.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, the loop and connection are torn down. A one-shot alarm
        // then restarts the service one second later with EXTRA_RESTART, which onStartCommand
        // treats as a reconnect.
        clearRegister();
        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.putExtra(HealthFitService.EXTRA_RESTART, true);

        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake the device, so a sleeping device runs the restart when it
        // next wakes.
        alarmService.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 1000,
                restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Holds the read positions for steps and heart rate, plus the first-registration time. Each is
     * kept in memory and in preferences, with -1 meaning unset. Both fetch methods are
     * synchronized on this helper.
     */
    private class StepDataHelper {

        private static final String KEY_LAST_SAVE_TIME = "steps_last_save_time";
        private static final String KEY_REGISTER_TIME = "steps_register_time";
        private static final String KEY_HEARTRATE_LAST_SAVE_TIME = "heartrate_last_save_time";
        private long lastSaveTime;
        private long startRegisterTime;
        private long lastHeartrateSaveTime;
        private CalculateHelper mCalculateHelper;

        public StepDataHelper() {
            mCalculateHelper = new CalculateHelper();
            lastSaveTime = SharedPrefHelper.getLong(getApplicationContext(), KEY_LAST_SAVE_TIME, -1);
            startRegisterTime = SharedPrefHelper.getLong(getApplicationContext(), KEY_REGISTER_TIME, -1);
            lastHeartrateSaveTime = SharedPrefHelper.getLong(getApplicationContext(), KEY_HEARTRATE_LAST_SAVE_TIME, -1);
        }

        public String getDescription() {
            return "lastSaveTime: " + lastSaveTime + ", startRegisterTime: " + startRegisterTime + ", lastHeartrateSaveTime: " + lastHeartrateSaveTime;
        }

        public void preCheck() {
            long now = System.currentTimeMillis();
            if (startRegisterTime == -1) {
                startRegisterTime = now;
                SharedPrefHelper.saveLong(getApplicationContext(), KEY_REGISTER_TIME, startRegisterTime);
            }
            if (lastSaveTime == -1) {
                lastSaveTime = now;
                SharedPrefHelper.saveLong(getApplicationContext(), KEY_LAST_SAVE_TIME, lastSaveTime);
            }
            if (lastHeartrateSaveTime == -1) {
                lastHeartrateSaveTime = now;
                SharedPrefHelper.saveLong(getApplicationContext(), KEY_HEARTRATE_LAST_SAVE_TIME, lastHeartrateSaveTime);
            }
        }

        /**
         * Reads step history from lastSaveTime to now, saves each non-zero minute with derived
         * values, and then moves lastSaveTime to the latest end time seen.
         */
        public synchronized void fetch(){

            long now = System.currentTimeMillis();

            // Aggregating step deltas into one-minute buckets gives at most one point per minute
            // of the range.
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .bucketByTime(1, TimeUnit.MINUTES)
                    .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .setTimeRange(lastSaveTime, now, TimeUnit.MILLISECONDS)
                    .build();

            Log.d(TAG, "fetch steps from: " + lastSaveTime + ", to: " + now);

            // Blocks the handler thread for up to a minute waiting for the result.
            DataReadResult readResult = Fitness.HistoryApi.readData(mClient, readRequest).await(1L, TimeUnit.MINUTES);
            // Starts at the current read position and only grows, so it ends at the latest end
            // time among non-zero points.
            long saveTime = lastSaveTime;
            if (readResult.getBuckets().size() > 0) {
                Log.d(TAG, "Number of returned buckets of DataSets is: "
                        + readResult.getBuckets().size());
                for (Bucket bucket : readResult.getBuckets()) {

                    List<DataSet> dataSets = bucket.getDataSets();
                    for (DataSet dataSet : dataSets) {

                        for (DataPoint dp : dataSet.getDataPoints()) {
                            int steps = dp.getValue(Field.FIELD_STEPS).asInt();
                            // Zero-step minutes are skipped and do not move saveTime.
                            if (steps == 0) {
                                continue;
                            }

                            long startTime = dp.getStartTime(TimeUnit.MILLISECONDS);
                            long endTime = dp.getEndTime(TimeUnit.MILLISECONDS);
                            // Start time in whole seconds, truncated from milliseconds.
                            int epochtime = (int) (startTime / 1000);
                            Log.d(TAG, "Data point - "
                                    + "start: " + startTime + ", end: " + endTime
                                    + ", steps: " + steps);
                            if (endTime > saveTime) {
                                saveTime = endTime;
                            }

                            // Each minute is saved as its own list: the step entry, with second
                            // argument 1, followed by any derived entries.
                            ArrayList<CustomizeType.HealthDataStruct> insertList = new ArrayList<>();
                            insertList.add(new CustomizeType.HealthDataStruct(epochtime, 1, steps));

                            // The profile is read again for every point, so a profile change takes
                            // effect within the same round.
                            Profile profile = SharedPrefHelper.getObj(getApplicationContext(), SharedPrefHelper.KEY_PROFILE, Profile.class);
                            String gender = "";
                            int heightCM = -1;
                            int weightKG = -1;
                            if (profile != null) {
                                gender = profile.gender;
                                heightCM = (int) profile.getHeightCM();
                                weightKG = (int) profile.getWeightKG();
                            }

                            // Derived values need a non-empty gender and both height and weight; a
                            // missing profile leaves the -1 defaults and saves steps alone.
                            if (!TextUtils.isEmpty(gender) && heightCM != -1 && weightKG != -1) {

                                double distanceCM = mCalculateHelper.calculateDistanceCM(steps, gender, heightCM);
                                double activityTimeMin = mCalculateHelper.calculateActivityTimeMin(steps);
                                // Whole seconds of activity: 25 steps give 0.5 minutes, stored as
                                // 30.
                                double activityTime = (int) (activityTimeMin * 60);
                                // Distance goes in as meters and the result is scaled by 1000. For
                                // 50 steps at 160 cm, female, distance 32.96 m over 1.0 minute
                                // gives about 1.8806, stored as 1881.
                                double calorie = mCalculateHelper.calculateCalorieK(distanceCM / 100, activityTimeMin, weightKG) * 1000;

                                // Only positive values are stored; the types 8, 4 and 2 each
                                // follow their value.
                                if (distanceCM > 0) {
                                    insertList.add(new CustomizeType.HealthDataStruct(epochtime, 8, (int) Math.round(distanceCM)));
                                }
                                if (activityTimeMin > 0) {
                                    insertList.add(new CustomizeType.HealthDataStruct(epochtime, 4, (int) Math.round(activityTime)));
                                }
                                if (calorie > 0) {
                                    insertList.add(new CustomizeType.HealthDataStruct(epochtime, 2, (int) Math.round(calorie)));
                                }
                            }
                            BLEDBConstants.HealthData.saveHealthDataFromCP(HealthFitService.this, insertList);

                        }
                    }
                }
            } else {
                Log.d(TAG, "data is empty");
            }

            // Position, preferences and listeners change only when a non-zero point was seen. The
            // next round starts exactly at the latest end time.
            if (saveTime != lastSaveTime) {
                lastSaveTime = saveTime;
                SharedPrefHelper.saveLong(getApplicationContext(), KEY_LAST_SAVE_TIME, saveTime);
                notifyChanged(15);
            }
        }

        /**
         * Reads raw heart-rate points from lastHeartrateSaveTime to now, without buckets, and
         * saves them all in one batch.
         */
        public synchronized void fetchHeartrate(){

            /**
             * fetch heartrate
             */
            long now = System.currentTimeMillis();

            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .read(DataType.TYPE_HEART_RATE_BPM)
                    .setTimeRange(lastHeartrateSaveTime, now, TimeUnit.MILLISECONDS)
                    .build();

            Log.d(TAG, "fetch heartrate from: " + lastHeartrateSaveTime + ", to: " + now);

            DataReadResult readResult = Fitness.HistoryApi.readData(mClient, readRequest).await(1L, TimeUnit.MINUTES);
            long saveTime = lastHeartrateSaveTime;
            List<DataSet> dataSets = readResult.getDataSets();
            ArrayList<CustomizeType.HealthDataStruct> insertList = new ArrayList<>();
            for (DataSet dataSet : dataSets) {
                for (DataPoint dp : dataSet.getDataPoints()) {
                    long startTime = dp.getStartTime(TimeUnit.MILLISECONDS);
                    long endTime = dp.getEndTime(TimeUnit.MILLISECONDS);
                    int epochtime = (int) (startTime / 1000);
                    // The float reading is truncated when stored, so 72.9 bpm is saved as 72.
                    float heart = dp.getValue(Field.FIELD_BPM).asFloat();
                    Log.d(TAG, "Data point - "
                            + "start: " + startTime + ", end: " + endTime
                            + ", heart: " + heart);
                    if (endTime > saveTime) {
                        saveTime = endTime;
                    }

                    insertList.add(new CustomizeType.HealthDataStruct(epochtime, 16, (int)heart));
                }
            }

            if (insertList.size() > 0) {
                BLEDBConstants.HealthData.saveHealthDataFromCP(HealthFitService.this, insertList);
            }
            if (saveTime != lastHeartrateSaveTime) {
                // The next read starts one millisecond after the latest end time seen; the step
                // path restarts exactly at its end time instead.
                lastHeartrateSaveTime = saveTime + 1;
                SharedPrefHelper.saveLong(getApplicationContext(), KEY_HEARTRATE_LAST_SAVE_TIME, lastHeartrateSaveTime);
                notifyChanged(16);
            }
        }


        /**
         * Forwards the flag to the application's health manager; fetch passes 15 and
         * fetchHeartrate passes 16.
         */
        public void notifyChanged(int flag){
            ((MainApplication) getApplication()).getHealthCurrentManager().notifyHealthCurrentChanged(flag);
            Log.d(TAG, "notify total changed: " + getDescription());
        }

        /**
         * Removes the stored keys only; the in-memory fields keep their values, so a later save in
         * this instance would write them back.
         */
        public void clear() {
            SharedPrefHelper.removeKey(getApplicationContext(), KEY_LAST_SAVE_TIME);
            SharedPrefHelper.removeKey(getApplicationContext(), KEY_REGISTER_TIME);
            SharedPrefHelper.removeKey(getApplicationContext(), KEY_HEARTRATE_LAST_SAVE_TIME);
        }
    }

    /**
     * Estimates distance, active time and calories for one minute of steps from steps, gender,
     * height and weight.
     */
    private class CalculateHelper {

        private static final double W_METS_SPEED = 0.0570574804438;
        private static final double MAX_STRIDE_HEIGHT_RATIO = 0.625;
        private static final double MALE_STRIDE_HEIGHT_RATIO = 0.415;
        private static final double FEMALE_STRIDE_HEIGHT_RATIO = 0.412;
        private static final double STRIDE_INTERCEPT = -1.4803235;
        private static final double STRIDE_HEIGHT = 0.0104636;
        private static final double STRIDE_STEP = 0.0039244;

        private static final int MIN_ACTIVITY_TIME_STEPS = 0;
        private static final int MAX_ACTIVITY_TIME_STEPS = 50;

        /**
         * @param steps The steps counted in one minute
         * @return the walked distance in centimeters
         */
        private int calculateDistanceCM(int steps, String gender, int heightCM){

            double stepLength = STRIDE_STEP*steps + STRIDE_HEIGHT*heightCM + STRIDE_INTERCEPT;

            double heightM = heightCM/100.0;

            // Only exactly "M" takes the first ratio; any other non-empty gender takes the second.
            double minStepLength = heightM * (gender.equals("M")?MALE_STRIDE_HEIGHT_RATIO:FEMALE_STRIDE_HEIGHT_RATIO);
            double maxStepLength = heightM * MAX_STRIDE_HEIGHT_RATIO;

            if(stepLength < minStepLength){
                stepLength = minStepLength;
            } else if( stepLength > maxStepLength){
                stepLength = maxStepLength;
            }

            double distance = steps * stepLength;
            return (int)(100 * distance);
        }

        /**
         * Maps steps in a minute to active minutes: 0 or fewer give 0.0, 50 or more give 1.0, and
         * 25 give 0.5.
         */
        private double calculateActivityTimeMin(int steps){
            if(steps <= MIN_ACTIVITY_TIME_STEPS){
                return 0.0;
            }

            if (steps >= MAX_ACTIVITY_TIME_STEPS){
                return 1.0;
            }

            // MIN_ACTIVITY_TIME_STEPS is 0, so this is steps divided by 50.
            return (steps + MIN_ACTIVITY_TIME_STEPS)/(double)MAX_ACTIVITY_TIME_STEPS;
        }

        /**
         * Speed is meters per active minute, scaled by W_METS_SPEED, then multiplied by active
         * hours and body weight.
         */
        public double calculateCalorieK(double distanceMeter, double activityTimeMin, int weightKG){
            double activityTimeHour = activityTimeMin/60.0;
            // Zero active time gives zero speed and so zero calories, which avoids dividing by
            // zero.
            double speed = activityTimeMin==0?0:distanceMeter/activityTimeMin;
            double mets = W_METS_SPEED * speed;
            return mets * activityTimeHour * weightKG;
        }
    }


}
