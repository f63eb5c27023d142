/*
 * Records a running or cycling workout that a BLE device starts, pauses and stops.
 * handleBleSystemEvent turns device system broadcasts into service intents, and onStartCommand
 * posts start, pause, stop and questionnaire work onto a private HandlerThread. Once recording
 * starts, a Timer task runs once per second: it samples the latest GPS fix and heart rate, appends
 * a route line and a heart-rate line to temp files, and saves the Workout as JSON to preferences.
 * For running with a successful GMSDKStamina init, each tick also feeds the SDK and pushes stamina
 * to the device; cycling pushes accumulated distance instead. After a restart within 30 s, the
 * saved JSON rebuilds the workout and the temp files are replayed.
 */
package com.galdador.android.liquidlife.gomore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.MyBroadcastReceiver;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.ble.BLEService;
import com.galdador.android.liquidlife.ble.BleConstants;
import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.ble.IBLEService;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.util.RequestHelper;
import com.belbemex.gomoresdk.GMSDKStamina;
import com.belbemex.gomoresdk.GMSDKStaminaCallback;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GomoreService extends Service implements LocationListener {
    /**
     * Seconds. updateValuesDuringWorkout switches typeId from "indoorrun" to "run" only when a
     * running workout with an initialised SDK gets a GPS fix at or before second 30.
     */
    public static final int CHECK_GPS_TIMEOUT = 30;
    /**
     * Converts m/s to km/h, e.g. 2.5 m/s * 3.6 = 9 km/h.
     */
    private static final double M_S_TO_KM_H = 3.6;
    /**
     * Compared in onStartCommand as an absolute difference with lastSaveEpochtime, so a saved time
     * that is ahead of the clock also counts.
     */
    private static final int TIME_DIFF_LAST_WORKOUT = 30;// sec,if last activity is more than 30s away from current, drop it
    private static final String WORKOUT_TYPE_RUNNING = "running";
    private static final String WORKOUT_TYPE_CYCLING = "cycling";

    /**
     * These match the first token of the device's system value, and Workout.status always holds
     * one of them.
     */
    private static final String SPORTMODE_STATUS_START = "0";
    private static final String SPORTMODE_STATUS_PAUSE = "1";
    private static final String SPORTMODE_STATUS_STOP = "2";

    private static final String FOLDER = "Activity";
    private static final String FOLDER_RUNNING = "running";
    private static final String FOLDER_CYCLING = "cycling";
    private static final String TAG = "GomoreService";
    /**
     * RecordTask keeps at least this gap between two distance pushes: after a push at now=200, the
     * next can go no earlier than now=205.
     */
    private final static int MIN_TIME_FOR_GPS_DISTANCE = 5;//sec , for cycling
    private static final String EXTRA_WORKOUT_TYPE = "WORKOUT_TYPE";
    private static final String EXTRA_WORKOUT_EPOCH = "WORKOUT_EPOCH";
    private static final String EXTRA_WORKOUT_STATUS = "WORKOUT_STATUS";
    private static final String EXTRA_QUESTIONNAIRE = "QUESTIONNAIRE";
    private static final String EXTRA_RESTART = "RESTART";
    /**
     * updateQuestion indexes this array with ans / 3 and the RPE array with ans % 3, so answer
     * codes 0 to 8 cover every pair.
     */
    private static String[] QUESTION_BREATH_SELECTION = {"BREATH_VERYHARD", "BREATH_HARD", "BREATH_EASY"};
    private static String[] QUESTION_RPE_SELECTION = {"RPE_L_VERYHARD", "RPE_L_HARD", "RPE_L_EASY"};
    private IBLEService mBluetoothLeService;
    private HandlerThread mThread;
    private Handler mHandler;
    private LocationManager mLocationManager;
    private GMSDKStamina mGmsdkStamina;
    private GomoreProfile.UserInfo mUserInfo;
    /**
     * -1 is a sentinel. It differs from any real total, even 0, so the first cycling distance is
     * always sent once the time gap allows it; resetWorkout restores it.
     */
    private int preDistanceAccumulationCm = -1;
    /**
     * With -1, now - (-1) is always at least 5, so the first push is not held back by the time
     * gap.
     */
    private int cyclingPreSendTime = -1;
    /**
     * onCreate sets this formatter to UTC. Workout constructors use it for timeStart and timeEnd.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private boolean mGomoreSdkInit = false;
    private boolean registerHR = false;
    private boolean registerLocation = false;
    /**
     * Null until a reading arrives or startRegister seeds it. A null here means the tick feeds no
     * heart rate to the SDK and writes no "heartrate" key.
     */
    private Integer mCurrentHR = null;
    private Timer mTimer;
    /**
     * mCurrentLocation is the newest fix from onLocationChanged. mLastLocation is the fix used by
     * the previous tick, and distanceTo between the two gives the per-tick distance.
     */
    private Location mCurrentLocation = null;
    private Location mLastLocation = null;
    /**
     * Last integer stamina sent to the device, so a value is only sent when its integer part
     * changes.
     */
    private int preStamina = -1;
    private Workout mCurrentWorkout = null;
    /**
     * Bound in onCreate. While it is not connected, mBluetoothLeService is null and sendToBle
     * drops every value.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, "mBluetoothLeService onServiceConnected");
            mBluetoothLeService = IBLEService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "mBluetoothLeService onServiceDisconnected");
            mBluetoothLeService = null;
        }
    };
    /**
     * Runs on the handler thread because login and checksum need the network. The conditions
     * short-circuit in order: profile complete, network, login, checksum. Any failure starts
     * recording with mGomoreSdkInit still false, so a run records route and heart rate without
     * stamina. On success, initUser's callbacks call startRegister later.
     */
    private Runnable gomoreSDKInit = new Runnable() {
        @Override
        public void run() {
            boolean isConnected = RequestHelper.isNetworkAvailable(getApplicationContext());
            boolean isGomoreProfileCompleted = GomoreProfile.isCompleted(getApplicationContext());
            Log.d(TAG, "START gomoreSDKInit isConnected: " + isConnected + ", isGomoreProfileCompleted: " + isGomoreProfileCompleted);
            if (!isGomoreProfileCompleted || !isConnected || !GomoreRequest.ensureLogin(getApplicationContext(), mUserInfo) || !GomoreRequest.getCheckSum(getApplicationContext(), mUserInfo)) {
                saveDebugMsg("gomore profileCompleted/login/getChecksum failed, start record without gomore");
                startRegister();//fail, use normal flow
                return;
            }
            initUser();
        }
    };

    /**
     * Replays the temp files of a restored running workout into the SDK, so its stamina model
     * continues from the recorded history. Lines are read in pairs and replay stops when either
     * file ends. startRegister runs afterwards even if reading fails.
     */
    private Runnable restoreWorkout = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "restoreWorkout...");
            try {
                File routeTemp = new File(mCurrentWorkout.fileDir, "file_route.tmp");
                File hrTemp = new File(mCurrentWorkout.fileDir, "file_STA_HR_Kcal_original.tmp");
                BufferedReader routeReader = new BufferedReader(new FileReader(routeTemp));
                BufferedReader hrReader = new BufferedReader(new FileReader(hrTemp));
                String routeLine, hrLine;
                // Starts at 0 because distance_km is a running total. Totals 0.10 and 0.25 give
                // SDK deltas of 0.10 and then 0.15 km.
                double preDistance = 0.0f;
                while ((routeLine = routeReader.readLine()) != null && (hrLine = hrReader.readLine()) != null) {
                    JSONObject routeObj = new JSONObject(routeLine);
                    JSONObject hrObj = new JSONObject(hrLine);
                    // RecordTask writes "second" as a string, hence the parse.
                    long second = Long.parseLong(hrObj.getString("second"));
                    int hr = hrObj.optInt("heartrate", -1);//may contains no hr value
                    if (hr != -1) {
                        mGmsdkStamina.updateHr(second, hr);
                    }
                    if (routeObj.has("speed")) {//may contains no speed value
                        // The route file keeps speed in m/s, but the SDK takes km/h, as in
                        // RecordTask.
                        double speedKkmph = routeObj.getDouble("speed") * M_S_TO_KM_H;
                        double distanceKM = routeObj.getDouble("distance_km");
                        // Position keys exist only on ticks that had a fix, so -1 is passed when
                        // they are absent.
                        double longitude = routeObj.optDouble("longitude", -1);
                        double latitude = routeObj.optDouble("latitude", -1);
                        double altitude = routeObj.optDouble("altitude", -1);
                        mGmsdkStamina.updateRoute(second, (distanceKM - preDistance), speedKkmph, longitude, latitude, altitude);
                        preDistance = distanceKM;
                    }
                }
                routeReader.close();
                hrReader.close();
            } catch (Exception e) {
                Log.e(TAG, "restoreWorkout error", e);
            }
            // Starts the receivers and GPS, and posts the check that starts the timer.
            startRegister();
        }
    };

    /**
     * The system value is space separated. The first token is the status, or the questionnaire
     * answer for 0x101C, and an optional second token is the start or stop epoch in seconds.
     * 0x100F maps to running, 0x1010 to cycling, and any other command ID is ignored.
     */
    public static void handleBleSystemEvent(Context context, Intent bleIntent) {
        String action = bleIntent.getAction();
        if (action.equals(BleConstants.ACTION_BLE_SYSTEMSERVICE_CHANGE)) {
            final int commandID = bleIntent.getIntExtra(BleConstants.EXTRA_DATA_SYSTEM_COMMANDID, -1);
            final String extraValue = bleIntent.getStringExtra(BleConstants.EXTRA_DATA_SYSTEM_VALUE);
            // split always yields at least one element, so arr[0] exists even for an empty value.
            String[] arr = extraValue.split(" ");
            String value = arr[0];
            Log.d(TAG, "handleBleSystemEvent: " + action + ", commandID: " + commandID + ", value: " + value);
            if (commandID == 0x101C) {
                Intent intent = new Intent(context, GomoreService.class);
                intent.putExtra(EXTRA_QUESTIONNAIRE, value);
                MyService.startService(context, intent);
                return;
            }
            String type = "";
            if (commandID == 0x100F) {
                type = WORKOUT_TYPE_RUNNING;
            } else if (commandID == 0x1010) {
                type = WORKOUT_TYPE_CYCLING;
            }
            if (!TextUtils.isEmpty(type)) {
                Intent intent = new Intent(context, GomoreService.class);
                intent.putExtra(EXTRA_WORKOUT_TYPE, type);
                if (arr.length > 1) {
                    // When the device sends no epoch, onStartCommand falls back to the current
                    // time.
                    int epochtime = Integer.valueOf(arr[1]);
                    intent.putExtra(EXTRA_WORKOUT_EPOCH, epochtime);
                }
                intent.putExtra(EXTRA_WORKOUT_STATUS, value);
                MyService.startService(context, intent);
            }
        }
    }

    /**
     * Runs on the Timer thread once per second. While the workout is not paused, each tick counts
     * one second, adds the GPS delta, updates the SDK or the cycling push, writes one route line
     * and one HR line, and copies the values into the Workout. ensureSave and the mLastLocation
     * update run on every tick, paused or not.
     */
    public class RecordTask extends TimerTask {
        @Override
        public void run() {
            try {

                // The copy keeps one fix for the whole tick even if the location callback replaces
                // mCurrentLocation meanwhile.
                Location currentTemp = mCurrentLocation == null ? null : new Location(mCurrentLocation);
                // pause() stops GPS, which clears mCurrentLocation, so paused ticks leave
                // mLastLocation null. The first fix after resuming then adds 0 cm, and ground
                // covered while paused is not counted.
                if (!SPORTMODE_STATUS_PAUSE.equals(mCurrentWorkout.status)) {
                    mCurrentWorkout.second++;
                    Integer hrTemp = mCurrentHR;
                    boolean isGPSDataFetch = currentTemp != null;
                    boolean isRunning = WORKOUT_TYPE_RUNNING.equals(mCurrentWorkout.workoutType);
                    try {
                        int distanceCM = 0;
                        int distanceAccumulationCm = mCurrentWorkout.distanceCm;
                        double speedMS = 0;
                        double distanceKmMax = 0, stamina = -1, aerobic = 0, anaerobic = 0, kcal = 0, kcalMax = 0;
                        if (isGPSDataFetch) {
                            // distanceTo gives metres, which are scaled to centimetres and
                            // truncated: 12.345 m becomes 1234 cm. A fix with no previous fix adds
                            // 0.
                            distanceCM = mLastLocation == null ? 0 : (int) (currentTemp.distanceTo(mLastLocation) * 100);
                            speedMS = currentTemp.getSpeed();
                            distanceAccumulationCm += distanceCM;
                            int now = (int) (System.currentTimeMillis() / 1000);
                            // Cycling only: the total must have changed and 5 s must have passed.
                            // After a push at now=200, a new total at 203 waits, and at 205 it is
                            // sent with app data ID 17.
                            if (!isRunning && distanceAccumulationCm != preDistanceAccumulationCm && now - cyclingPreSendTime >= MIN_TIME_FOR_GPS_DISTANCE) {
                                Log.d(TAG, "sendToBle distanceCM: " + distanceAccumulationCm);

                                sendToBle(17, distanceAccumulationCm);
                                BLEService.insertLog(getApplicationContext(), "GOMORE",
                                        (int) (System.currentTimeMillis() / 1000), "SEND GPS DISTANCE", "",
                                        "" + distanceAccumulationCm);
                                preDistanceAccumulationCm = distanceAccumulationCm;
                                cyclingPreSendTime = now;
                            }
                        }

                        // Passes this tick's delta, not the total. Running workouts return at once
                        // inside updateBatchData.
                        mCurrentWorkout.updateBatchData(getApplicationContext(), (int) (System.currentTimeMillis() / 1000), distanceCM, false);
                        if (isRunning && mGomoreSdkInit) {
                            if (isGPSDataFetch) {

                                // The SDK takes the per-tick distance in km: 1234 cm / 100000 =
                                // 0.01234 km.
                                mGmsdkStamina.updateRoute(mCurrentWorkout.second, distanceCM / 100000.0, speedMS * M_S_TO_KM_H, currentTemp.getLongitude(), currentTemp.getLatitude(), currentTemp.getAltitude());
                            }
                            // Stamina and kcal are read only on ticks with a heart rate. Otherwise
                            // stamina stays -1 and the others stay 0 for this tick.
                            if (hrTemp != null) {
                                mGmsdkStamina.updateHr(mCurrentWorkout.second, hrTemp);
                                distanceKmMax = mGmsdkStamina.distanceMax();
                                stamina = mGmsdkStamina.stamina();
                                kcal = mGmsdkStamina.kcal();
                                kcalMax = mGmsdkStamina.kcalMax();
                            }
                        }

                        JSONObject pathObj = new JSONObject();
                        pathObj.put("second", String.valueOf(mCurrentWorkout.second));
                        // The route file keeps the running total. restoreWorkout rebuilds per-tick
                        // deltas from it, so this must stay cumulative.
                        pathObj.put("distance_km", distanceAccumulationCm / 100000.0);
                        pathObj.put("speed", speedMS);
                        pathObj.put("distance_km_max", distanceKmMax);
                        if (isGPSDataFetch) {
                            pathObj.put("longitude", currentTemp.getLongitude());
                            pathObj.put("latitude", currentTemp.getLatitude());
                            // getAccuracy is a single horizontal radius in metres, and that same
                            // value is written under both accuracy keys.
                            pathObj.put("verticalAccuracy", currentTemp.getAccuracy());
                            pathObj.put("altitude", currentTemp.getAltitude());
                            pathObj.put("horizontalAccuracy", currentTemp.getAccuracy());

                            pathObj.put("geo_incline", 0);
                            pathObj.put("elevation_gain", 0);
                        }
                        JSONObject hrObj = new JSONObject();
                        hrObj.put("second", String.valueOf(mCurrentWorkout.second));
                        // The stamina == -1 check skips ticks without an SDK result. Values 72.8
                        // and then 72.1 both truncate to 72, so only one push with ID 15 happens.
                        if (isRunning && mGomoreSdkInit && stamina != -1) {
                            hrObj.put("stamina", stamina);
                            int staminaInt = (int) stamina;
                            if (preStamina != staminaInt) {
                                sendToBle(15, (int) stamina);
                                preStamina = staminaInt;
                            }
                        }
                        hrObj.put("stamina_aerobic", aerobic);
                        hrObj.put("stamina_anaerobic", anaerobic);
                        hrObj.put("kcal", kcal);
                        hrObj.put("kcal_max", kcalMax);
                        if (hrTemp != null) {
                            hrObj.put("heartrate", hrTemp);
                        }

                        Log.d(TAG, "hrJson: " + hrObj.toString() + ", pathJson: " + pathObj.toString());
                        // kcalMax is truncated to int, and a missing heart rate is stored as -1.
                        mCurrentWorkout.updateValuesDuringWorkout(
                                mCurrentWorkout.second,
                                distanceAccumulationCm,
                                distanceKmMax,
                                kcal,
                                (int) kcalMax,
                                speedMS * M_S_TO_KM_H,
                                stamina,
                                aerobic,
                                anaerobic,
                                hrTemp == null ? -1 : hrTemp,
                                isGPSDataFetch
                        );
                        String debugMsg = "Recording at " + mCurrentWorkout.second + " sec, ";
                        if (isGPSDataFetch) {
                            debugMsg += ", longitude: " + currentTemp.getLongitude() + ", latitude: " + currentTemp.getLatitude();
                        }
                        debugMsg += ", distanceCM: " + distanceAccumulationCm + ", kcal: " + kcal + ", heartrate: " + hrTemp;
                        saveDebugMsg(debugMsg);
                        // Both lines are written and flushed together every tick, so line N of
                        // each file belongs to the same second, which restoreWorkout relies on
                        // after a restart.
                        mCurrentWorkout.updateRouteHr(pathObj, hrObj);
                    } catch (JSONException e) {
                        Log.d(TAG, "startRecord error:", e);
                    }
                }
                // Saving on paused ticks too keeps lastSaveEpochtime within the 30 s restore
                // window.
                ensureSave();
                mLastLocation = currentTemp;
            } catch (Exception e) {
                Log.w(TAG, "error occur when recording", e);
            }
        }
    }

    /**
     * Starts the timer only if a workout still exists by the time this posted task runs.
     */
    private Runnable checkStartToRecord = new Runnable() {
        @Override
        public void run() {
            saveDebugMsg("checkStartToRecord - gomoreSDK init: " + mGomoreSdkInit + ", mCurrentHR: " + mCurrentHR + ", mCurrentWorkout: " + (mCurrentWorkout != null));
            if (mCurrentWorkout != null) {
                Log.d(TAG, "START record...");
                mHandler.post(startRecord);
            }
        }
    };

    /**
     * The null check prevents a second timer. The first run is immediate, then one every 1000 ms;
     * at fixed rate, late runs are executed back to back to catch up.
     */
    private Runnable startRecord = new Runnable() {

        @Override
        public void run() {
            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.scheduleAtFixedRate(new RecordTask(), new Date(), 1000);
            }
        }
    };

    /**
     * Posted after stopWorkout has closed the writers. If either temp file is missing or empty,
     * the workout is dropped. In every case the saved state is cleared, pending handler tasks are
     * dropped and the service stops.
     */
    private Runnable workoutCompleted = new Runnable() {
        @Override
        public void run() {
            if (!FileUtility.isFileExistAndNotEmpty(mCurrentWorkout.fileDir, "file_STA_HR_Kcal_original.tmp") || !FileUtility.isFileExistAndNotEmpty(mCurrentWorkout.fileDir, "file_route.tmp")) {
                saveDebugMsg("workoutCompleted route/hr file not exist or isEmpty!!");
            } else {
                // Closes the last cycling distance batch with the end epoch.
                mCurrentWorkout.complete(getApplicationContext());
                boolean isRunning = WORKOUT_TYPE_RUNNING.equals(mCurrentWorkout.workoutType);

                // Cycling sends its final total with ID 17 even if the last tick was throttled.
                if (!isRunning) {
                    Log.d(TAG, "sendToBle distanceCM: " + mCurrentWorkout.distanceCm);
                    sendToBle(17, mCurrentWorkout.distanceCm);
                    BLEService.insertLog(getApplicationContext(), "GOMORE",
                            (int) (System.currentTimeMillis() / 1000), "SEND GPS DISTANCE", "", "" + mCurrentWorkout.distanceCm);
                }
                Gson gson = new Gson();
                // Set before serialising so the written JSON records whether stamina data was
                // produced.
                mCurrentWorkout.withGomore = (isRunning && mGomoreSdkInit) ? 1 : 0;
                // Serialising with WorkoutBase.class writes only WorkoutBase's fields, leaving out
                // Workout's writers, status and pause array.
                final String workoutJson = gson.toJson(mCurrentWorkout, WorkoutBase.class);
                Log.d(TAG, "workoutJson: " + workoutJson);
                FileUtility.saveStringToFile(mCurrentWorkout.fileDir, "file_workout_upload", workoutJson);
                // Needs the SDK and at least one heart rate. Only positive recovery seconds are
                // sent, with ID 18.
                if (mCurrentWorkout.withGomore == 1 && mCurrentHR != null) {
                    int recoveryTime = (int) mGmsdkStamina.secondsRecovery(0);
                    Log.d(TAG, "recoveryTime: " + recoveryTime);
                    if (recoveryTime > 0) {
                        sendToBle(18, recoveryTime);
                    }
                }
                // Hands the finished workout's directory, which now holds file_workout_upload, to
                // WorkoutCompleteService.
                Intent intent = new Intent(GomoreService.this, WorkoutCompleteService.class);
                intent.putExtra(WorkoutCompleteService.EXTRA_WORKOUT_DIR, mCurrentWorkout.fileDir);
                MyService.startService(getApplicationContext(), intent);
            }
            Log.d(TAG, "Workout finish stopSelf");
            // Clearing KEY_LATEST_WORKOUT first stops a later restart from restoring this finished
            // workout.
            resetWorkout();
            mHandler.removeCallbacksAndMessages(null);
            stopSelf();
        }
    };

    /**
     * Creates the worker thread that every posted runnable uses, makes timestamps UTC, binds
     * BLEService for sendToBle and enters the foreground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread(GomoreService.class.getSimpleName(), Process.THREAD_PRIORITY_DEFAULT);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Intent gattServiceIntent = new Intent(this, BLEService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        MyService.startForeground(this);
    }


    /**
     * Stops the timer and flushes the files but leaves KEY_LATEST_WORKOUT in place. The alarm
     * restarts the service 1 s later with EXTRA_RESTART, and onStartCommand then restores the
     * workout if it was saved within 30 s.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        if (mCurrentWorkout != null) {
            stopTimer();
            mCurrentWorkout.flushWriter();
            mCurrentWorkout = null;
        }
        clearRegister();

        Intent intent = new Intent(getApplicationContext(), GomoreService.class);
        intent.putExtra(EXTRA_RESTART, true);
        // FLAG_ONE_SHOT lets this pending intent be used only once.
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pi);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand intent: " + intent);
        // Reloaded on every command, so profile changes apply to the next operation.
        mUserInfo = GomoreProfile.getUserInfo(this);
        // A null intent is a sticky restart by the system. Either that or EXTRA_RESTART, with no
        // workout in memory, means a restore attempt.
        if ((intent == null || intent.getBooleanExtra(EXTRA_RESTART, false)) && mCurrentWorkout == null) {
            String latestWorkout = GomoreProfile.getString(getApplicationContext(), GomoreProfile.KEY_LATEST_WORKOUT, "");
            if (!TextUtils.isEmpty(latestWorkout)) {
                Workout workout = new Workout(latestWorkout);
                int now = (int) (System.currentTimeMillis() / 1000);
                // Saved at 1000 with now at 1025: restored. With now at 1031: the saved state is
                // cleared and the service stops.
                if (Math.abs(now - workout.lastSaveEpochtime) <= TIME_DIFF_LAST_WORKOUT) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Assigning on the handler thread orders the restore with the other
                            // posted workout operations.
                            mCurrentWorkout = workout;
                            if (WORKOUT_TYPE_RUNNING.equals(mCurrentWorkout.workoutType)) {
                                mHandler.post(gomoreSDKInit);
                            } else {
                                startRegister();
                            }
                        }
                    });
                } else {
                    Log.d(TAG, "latestworkout is more than " + TIME_DIFF_LAST_WORKOUT + "s from now, remove it!!");
                    GomoreProfile.saveString(getApplicationContext(), GomoreProfile.KEY_LATEST_WORKOUT, "");
                    stopSelf();
                }
            } else {
                stopSelf();
            }
        } else {
            // A non-empty questionnaire answer is handled first. Otherwise the status picks start,
            // stop or pause, and any other status does nothing.
            String questionnaire = "";
            if (!TextUtils.isEmpty(questionnaire = intent.getStringExtra(EXTRA_QUESTIONNAIRE))) {
                final String ans = questionnaire;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCurrentWorkout != null)
                            mCurrentWorkout.updateQuestion(ans);
                        else
                            Log.w(TAG, "receive questionnaire but workout is null!!");
                    }
                });
            } else {
                final String workoutType = intent.getStringExtra(EXTRA_WORKOUT_TYPE);
                String workoutStatus = intent.getStringExtra(EXTRA_WORKOUT_STATUS);
                // Defaults to the current epoch second when the device sent no second token.
                final int epochtime = intent.getIntExtra(EXTRA_WORKOUT_EPOCH, (int) (System.currentTimeMillis() / 1000));
                if (SPORTMODE_STATUS_START.equals(workoutStatus)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startWorkout(epochtime, workoutType);
                        }
                    });
                } else if (SPORTMODE_STATUS_STOP.equals(workoutStatus)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopWorkout(epochtime, workoutType);
                        }
                    });
                } else if (SPORTMODE_STATUS_PAUSE.equals(workoutStatus)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCurrentWorkout != null)
                                mCurrentWorkout.pause(epochtime);
                        }
                    });
                }
            }
        }
        // With START_STICKY the system may restart the service with a null intent, which the
        // restore branch handles.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // clearRegister posts nothing and removes pending tasks, so it runs before the looper
        // thread quits.
        clearRegister();
        mThread.quit();
        super.onDestroy();
    }

    /**
     * Before registering, it seeds the heart rate from the device's current health data, or from
     * the resting HR when the SDK is ready, so the SDK can get a reading from the first tick.
     * initLocationManager reads mCurrentWorkout.workoutType.
     */
    private void startRegister() {
        if (mCurrentWorkout != null) {
            CustomizeType.HealthCurrentData current = CustomizeType.HealthCurrentData.current(getApplicationContext());
            int currentHeart = current.getHeartCurrent();
            if (currentHeart != 0) {
                mCurrentHR = currentHeart;
            } else if (mGomoreSdkInit) {
                mCurrentHR = mUserInfo.restingHR;
            }
        }
        registerReceiver();
        initLocationManager();
        mHandler.post(checkStartToRecord);
    }

    /**
     * Also unbinds BLEService, so sendToBle does nothing afterwards. The SDK flag is reset so
     * later ticks skip stamina.
     */
    private void clearRegister() {
        Log.d(TAG, "clearRegister");
        if (mBluetoothLeService != null) {
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
        }
        mGomoreSdkInit = false;
        stopTimer();
        mHandler.removeCallbacksAndMessages(null);
        unRegisterReceiver();
        stopLocationManager();
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void ensureSave() {
        if (mCurrentWorkout != null) {
            // toJsonString stamps lastSaveEpochtime with the current time, which is what the
            // restore window is measured against.
            String jsonString = mCurrentWorkout.toJsonString();
            GomoreProfile.saveString(getApplicationContext(), GomoreProfile.KEY_LATEST_WORKOUT, jsonString);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String getFolderByType(String type) {
        // Any type other than running falls back to the cycling folder.
        return WORKOUT_TYPE_RUNNING.equals(type) ? FOLDER_RUNNING : FOLDER_CYCLING;
    }

    /**
     * A start for the same type while paused resumes the workout. Any other start abandons the
     * current workout: the timer stops, pending tasks are dropped, the files close and the saved
     * state is cleared. Then a folder files/Activity/<type>/<epoch> is created, e.g.
     * files/Activity/running/12345.
     */
    private void startWorkout(int epochtime, String type) {
        Log.d(TAG, "startWorkout: " + epochtime + ", type: " + type);
        if (mCurrentWorkout != null) {
            if (type.equals(mCurrentWorkout.workoutType) && SPORTMODE_STATUS_PAUSE.equals(mCurrentWorkout.status)) {
                Log.d(TAG, "receive start workout command in same workout type, unPause");
                mCurrentWorkout.unPause(SPORTMODE_STATUS_START, epochtime);
                return;
            }
            Log.d(TAG, "receive start workout command, but last workout is not completed, start a new one");
            stopTimer();
            mHandler.removeCallbacksAndMessages(null);
            mCurrentWorkout.closeWriter();
            resetWorkout();
        }

        File file = new File(getFilesDir() + "/" + FOLDER + "/" + getFolderByType(type) + "/", String.valueOf(epochtime));
        // The folder can already exist when the same start epoch comes again.
        if (file.mkdirs() || file.isDirectory()) {
            mCurrentWorkout = new Workout(file.getAbsolutePath(), epochtime, type);
        }
        if (type.equals(WORKOUT_TYPE_RUNNING)) {
            mHandler.post(gomoreSDKInit);
        } else {
            startRegister();
        }
    }

    /**
     * A stop is ignored when the workout has already ended or the type differs. The timer stops
     * before Workout.stopWorkout closes the writers, so no tick writes to a closed writer.
     */
    private void stopWorkout(int epochtime, String type) {
        Log.d(TAG, "stopWorkout: " + epochtime + ", type: " + type);
        if (mCurrentWorkout == null) {
            Log.d(TAG, "No workout started, stop service");
            stopSelf();
        } else if (!TextUtils.isEmpty(mCurrentWorkout.timeEnd) || !type.equals(mCurrentWorkout.workoutType)) {
            Log.d(TAG, "upload workout is not finished");
        } else {
            Log.d(TAG, "StopWorkout and upload");
            stopTimer();
            mCurrentWorkout.stopWorkout(epochtime, mUserInfo.restingHR);
            mHandler.post(workoutCompleted);
        }
    }

    private void resetWorkout() {
        Log.d(TAG, "endRunning: reset workout");
        // Empty saved state means a later restart finds nothing to restore.
        GomoreProfile.saveString(getApplicationContext(), GomoreProfile.KEY_LATEST_WORKOUT, "");
        preDistanceAccumulationCm = -1;
        cyclingPreSendTime = -1;
        preStamina = -1;
        mCurrentWorkout = null;
        mCurrentLocation = null;
        mLastLocation = null;
        mCurrentHR = null;
    }

    /**
     * Gender 1 ("M" in the profile) maps to male and any other value to female. deviceID stays
     * empty when there is no device info. In both callbacks, startRegister runs only when a
     * workout exists.
     */
    private void initUser() {
        Log.d(TAG, "START init gomore SDK");
        // The callbacks may run on a thread other than the handler thread. success() treats a
        // status of 0 from initUser as an initialised SDK. A restored workout is then replayed
        // through restoreWorkout before registering; every other case registers at once.
        final GMSDKStamina.Gender userGender = mUserInfo.gender == 1 ? GMSDKStamina.Gender.GMMale : GMSDKStamina.Gender.GMFemale;
        CustomizeType.DeviceInfoStruct deviceInfo = BLEDBConstants.DeviceInfo.getDeviceInfoFromCP(getApplicationContext());
        String deviceID = "";
        if (deviceInfo != null) {
            deviceID = deviceInfo.serial_number_low;
        }
        Log.d(TAG, "deviceID: " + deviceID + ", clientID: YOUR_GOMORE_CLIENT_ID, userID: " + mUserInfo.gomoreUserId + ", staminalv: " + mUserInfo.staminaLevel);
        final GMSDKStamina.Gender genderType = userGender;
        mGmsdkStamina = new GMSDKStamina(Constants.getPlatform(getApplicationContext()), "YOUR_GOMORE_CLIENT_ID", mUserInfo.gomoreUserId, deviceID, getBaseContext(), new GMSDKStaminaCallback() {
            @Override
            public void success() {
                int s = mGmsdkStamina.initUser(
                        mUserInfo.age,
                        genderType,
                        mUserInfo.weight,
                        mUserInfo.height,
                        mUserInfo.hrMax,
                        mUserInfo.restingHR,
                        GMSDKStamina.Type.GMRunning,
                        mUserInfo.anaerobicPtc,
                        mUserInfo.checksum,
                        mUserInfo.staminaLevel,
                        0,
                        true);
                Log.i(TAG, "init user: " + String.valueOf(s));
                // Any non-zero status leaves the SDK unused for this workout, and it records
                // without stamina.
                mGomoreSdkInit = s == 0;
                if (mCurrentWorkout != null) {
                    if (mCurrentWorkout.isRestore && mGomoreSdkInit) {
                        mHandler.post(restoreWorkout);
                    } else {
                        startRegister();
                    }
                }
            }

            @Override
            public void statusError(int i) {
                mGomoreSdkInit = false;
                Log.d(TAG, "gomore init error status: " + i);
                if (mCurrentWorkout != null) {
                    startRegister();
                }
            }
        });
    }

    private void registerReceiver() {
        // The registerHR flag keeps repeated startRegister calls from registering the receiver
        // twice.
        if (!registerHR) {
            MyService.registerReceiver(this, (MyBroadcastReceiver) mBleEventReceiver);
            registerHR = true;
        }

    }

    private void unRegisterReceiver() {
        try {
            if (registerHR) {
                // The flag is cleared only after a successful unregister. Exceptions are logged
                // and do not stop clearRegister.
                unregisterReceiver(mBleEventReceiver);
                registerHR = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "unRegisterReceiver error: ", e);
        }
    }

    private BroadcastReceiver mBleEventReceiver = new MyBroadcastReceiver() {
        @Override
        public String[] actions() {
            // Listens only for health data changes.
            return new String[]{BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE};
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE)) {
                int healthId = intent.getIntExtra(BleConstants.EXTRA_DATA_HEALTHDATA_HEALTHID, 0x00);
                String value = intent.getStringExtra(BleConstants.EXTRA_DATA_HEALTHDATA_VALUE);
                // health id 6 carries the heart rate value
                if (healthId == BleConstants.HEALTHDATA_ID_HEARTRATE_MEASUREMENT) {
                    if (mCurrentHR == null) {
                    }
                    // The value string is parsed as a whole integer. The next RecordTask tick
                    // picks up this overwrite, and several readings in one second leave only the
                    // last.
                    mCurrentHR = Integer.valueOf(value);
                }
            }
        }
    };

    @Override
    public void onLocationChanged(Location location) {
        // Only the newest fix is kept. RecordTask samples once per second, so earlier fixes in
        // that second are dropped.
        if (location != null) {
            Log.d(TAG, "time:" + location.getElapsedRealtimeNanos() + " longitude:" + location.getLongitude() + " latitude:" +
                    location.getLatitude() + " accuracy:" + location.getAccuracy() + " speed:" + location.getSpeed() + ". " + location.getProvider() + ", " + Thread.currentThread().getName());
            mCurrentLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    private void initLocationManager() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The GPS preference for the workout type defaults to on. With it off, no fixes arrive,
        // distance stays 0 and a run keeps typeId "indoorrun".
        boolean configOn = sharedPref.getBoolean(WORKOUT_TYPE_RUNNING.equals(mCurrentWorkout.workoutType) ? GomoreManager.GPS_RUNNING : GomoreManager.GPS_CYCLING, true);
        Log.d(TAG, "initLocationManager, configOn: " + configOn);
        if (configOn && !registerLocation) {
            mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Only a provider that is already enabled is requested, at most every 1000 ms with
                // no minimum distance.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, this);
            }

            if (GomoreManager.USE_NETWORK_PROVIDER && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0.0f, this);
            }
            // Set even when neither provider was enabled, so a later call does not register again
            // until stopLocationManager resets it.
            registerLocation = true;
        }

    }

    public void stopLocationManager() {
        if (registerLocation) {
            // Clearing the fix keeps RecordTask from reusing a stale position after a pause or
            // stop.
            mCurrentLocation = null;
            mLocationManager.removeUpdates(this);
            registerLocation = false;
        }
    }

    /**
     * ====== BLE related START ======
     */
    private void sendToBle(int appdataID, int value) {
        // Without a BLE binding the value is dropped. The IDs used here are 15 for stamina, 17 for
        // distance in cm and 18 for recovery seconds.
        if (mBluetoothLeService != null) {
            try {
                mBluetoothLeService.setAppDataInfo(appdataID, value);
            } catch (RemoteException e) {
                Log.e(TAG, "mBluetoothLeService setAppDataInfo err: ", e);
            }
        }
    }

    /**
     * ====== BLE related END ======
     */

    public static class WorkoutBase {
        /**
         * workoutCompleted serialises these fields with Gson. toJsonString also persists them
         * through getHashMap, which the restoring Workout constructor reads back.
         */
        String fileDir = null;
        int second, distanceCm;
        int workoutId, startEpochtime, endEpochtime, kcal, kcalMax, restingHeartrate, timeSeconds, heartrate;
        int pauseSec = 0;
        double speedKkmph, stamina, aerobic, anaerobic, distanceKm, distanceKmMax, kcalDouble;
        String timeStart, timeEnd, workoutType, pauseSecString = "", debugMsg = "";
        String appVersion = "android";
        String typeId = "indoorrun";
        String questionBreath = "";
        String questionMuscle = "MUSCLE_FINE";
        String questionRpe = "";
        int withGomore = 0;

        public HashMap<String, String> getHashMap() {
            // Null or empty strings become "". distance_km_max is always "0" here, although
            // toJsonString does not override it. The keys "file_path", "time_start" and "time_end"
            // are also read back by the restoring constructor.
            HashMap<String, String> request = new HashMap<>();
            request.put("time_seconds", String.valueOf(timeSeconds));
            request.put("distanceCm", String.valueOf(distanceCm));
            request.put("distance_km", String.valueOf(distanceKm));
            request.put("time_start", timeStart);
            request.put("time_end", TextUtils.isEmpty(timeEnd) ? "" : timeEnd);
            request.put("distance_km_max", String.valueOf(0));
            request.put("app_version", appVersion);
            request.put("type_id", typeId);
            request.put("kcal", String.valueOf(kcal));
            request.put("kcal_max", String.valueOf(kcalMax));
            request.put("question_breath", TextUtils.isEmpty(questionBreath) ? "" : questionBreath);
            request.put("question_muscle", TextUtils.isEmpty(questionMuscle) ? "" : questionMuscle);
            request.put("question_rpe", TextUtils.isEmpty(questionRpe) ? "" : questionRpe);
            request.put("file_zip", "fileupload.zip");
            request.put("mission_status", "-1");
            request.put("mission_name", "");
            request.put("resting_heartrate", String.valueOf(restingHeartrate));
            request.put("file_path", fileDir);
            return request;
        }
    }

    /**
     * As an inner class, it reads the service's sdf, mCurrentWorkout and mGomoreSdkInit and calls
     * sendToBle and initLocationManager. It adds the status, the two temp-file writers, pause
     * bookkeeping and the cycling distance batch.
     */
    class Workout extends WorkoutBase {
        String status;//activity status
        BufferedWriter routeWriter, hrWriter;
        boolean isRestore = false;
        /**
         * pauseEpochtime is -1 when not paused. batchEpochtime is -1 until the first cycling tick.
         */
        int lastSaveEpochtime, pauseEpochtime = -1, batchEpochtime = -1;
        int batchDistanceCM = 0;
        /**
         * Holds one object per pause with atSec and pause; pause stays -1 until unPause fills in
         * the seconds paused.
         */
        JSONArray pauseData = new JSONArray();

        private Workout() {
        }

        /**
         * restore workout from its saved json string
         */
        public Workout(String jsonString) {
            // Each value is read with optString and then parsed, matching toJsonString, which
            // stores every value as a string. Missing keys fall back to the given defaults, and
            // isRestore makes initUser replay the temp files.
            try {
                JSONObject obj = new JSONObject(jsonString);
                this.second = Integer.parseInt(obj.optString("second", "0"));
                this.workoutId = Integer.parseInt(obj.optString("workoutId", "-1"));
                this.workoutType = obj.optString("workoutType", "");
                this.fileDir = obj.optString("file_path", "");
                this.timeSeconds = Integer.parseInt(obj.optString("timeSeconds", "0"));
                this.distanceKm = Double.parseDouble(obj.optString("distance_km", "0"));
                this.distanceCm = Integer.parseInt(obj.optString("distanceCm", "0"));
                this.timeStart = obj.optString("time_start", "");
                this.timeEnd = obj.optString("time_end", "");
                this.startEpochtime = Integer.parseInt(obj.optString("startEpochtime", "0"));
                this.endEpochtime = Integer.parseInt(obj.optString("endEpochtime", "0"));
                this.distanceKmMax = Double.parseDouble(obj.optString("distance_km_max", "0"));
                this.typeId = obj.optString("type_id", "");
                this.kcal = Integer.parseInt(obj.optString("kcal", "0"));
                this.kcalMax = Integer.parseInt(obj.optString("kcal_max", "0"));
                this.kcalDouble = Double.parseDouble(obj.optString("kcalDouble", "0"));
                this.questionBreath = obj.optString("question_breath", "");
                this.questionMuscle = obj.optString("question_muscle", "");
                this.questionRpe = obj.optString("question_rpe", "");
                this.restingHeartrate = Integer.parseInt(obj.optString("resting_heartrate", "0"));
                this.lastSaveEpochtime = Integer.parseInt(obj.optString("lastSaveEpochtime", "-1"));
                this.status = obj.optString("status", "0");
                this.pauseEpochtime = Integer.parseInt(obj.optString("pauseEpochtime", "-1"));
                this.pauseSec = Integer.parseInt(obj.optString("pauseSec", "0"));
                this.speedKkmph = Double.parseDouble(obj.optString("speedKkmph", "0"));
                this.stamina = Double.parseDouble(obj.optString("stamina", "-1"));
                this.aerobic = Double.parseDouble(obj.optString("aerobic", "-1"));
                this.anaerobic = Double.parseDouble(obj.optString("anaerobic", "-1"));
                this.heartrate = Integer.parseInt(obj.optString("heartrate", "-1"));
                this.batchEpochtime = Integer.parseInt(obj.optString("batchEpochtime", "-1"));
                this.batchDistanceCM = Integer.parseInt(obj.optString("batchDistanceCM", "-1"));
                this.withGomore = Integer.parseInt(obj.optString("withGomore", "0"));
                this.isRestore = true;
                // The "[]" default keeps the JSONArray parse working when the key is absent.
                this.pauseSecString = obj.optString("pauseSecString", "[]");
                this.pauseData = new JSONArray(pauseSecString);

                // The writers reopen in append mode, so new ticks continue the existing files.
                initWriter();
            } catch (JSONException e) {
                Log.e(TAG, "workout construct error: ", e);
            }
        }

        public Workout(String fileDir, int startEpochtime, String workoutType) {
            // A new workout starts at second 0 with status start and no pauses.
            this.second = 0;
            this.startEpochtime = startEpochtime;
            this.fileDir = fileDir;
            this.timeStart = sdf.format(new Date(((long) startEpochtime) * 1000));
            this.workoutType = workoutType;
            this.status = SPORTMODE_STATUS_START;
            this.pauseSecString = "[]";
            initWriter();
        }

        public void initWriter() {
            try {
                // Append mode lets a restored workout keep writing to the files it had. If opening
                // fails, the writers stay null.
                this.routeWriter = new BufferedWriter(new FileWriter(fileDir + "/file_route.tmp", true));
                this.hrWriter = new BufferedWriter(new FileWriter(fileDir + "/file_STA_HR_Kcal_original.tmp", true));
            } catch (Exception e) {
                Log.e(TAG, "create writer error", e);
            }
        }

        public void closeWriter() {
            try {
                routeWriter.close();
                hrWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "close writer error", e);
            }
        }

        public void flushWriter() {
            try {
                routeWriter.flush();
                hrWriter.flush();
            } catch (IOException e) {
                Log.e(TAG, "flush writer error", e);
            }
        }

        /**
         * Records the pause, flushes the files and stops GPS. Cycling sends its current total so
         * the device shows the distance at pause time.
         */
        public void pause(int epochtime) {
            this.status = SPORTMODE_STATUS_PAUSE;
            this.pauseEpochtime = epochtime;
            try {
                JSONObject obj = new JSONObject();
                // atSec is the recorded second when the pause began.
                obj.put("atSec", mCurrentWorkout.second);
                obj.put("pause", -1);
                pauseData.put(obj);
                pauseSecString = pauseData.toString();
            } catch (JSONException e) {
                Log.e(TAG, "pause err", e);
            }
            flushWriter();

            stopLocationManager();
            if (WORKOUT_TYPE_CYCLING.equals(mCurrentWorkout.workoutType)) {
                Log.d(TAG, "sendToBle distanceCM: " + this.distanceCm);
                sendToBle(17, this.distanceCm);
                BLEService.insertLog(getApplicationContext(), "GOMORE",
                        (int) (System.currentTimeMillis() / 1000), "SEND GPS DISTANCE", "", "" + this.distanceCm);
            }
        }

        /**
         * Paused at 1000 and resumed at 1045: 45 is added to pauseSec and written into the last
         * pauseData entry. GPS restarts only for a start status, so stopWorkout's stop call does
         * not register it again.
         */
        public void unPause(String type, int epochtime) {
            this.status = type;
            if (this.pauseEpochtime != -1) {
                int sec = epochtime - pauseEpochtime;
                this.pauseSec += sec;
                this.pauseEpochtime = -1;
                try {
                    int index = pauseData.length() - 1;
                    JSONObject obj = pauseData.getJSONObject(index);
                    obj.put("pause", sec);
                    pauseData.put(index, obj);
                    pauseSecString = pauseData.toString();
                } catch (JSONException e) {
                    Log.e(TAG, "unpause err", e);
                }
            }

            if (SPORTMODE_STATUS_START.equals(type)) {
                initLocationManager();
            }
        }

        public void updateRouteHr(JSONObject route, JSONObject hr) {
            try {
                // Both files get one line each per call, keeping the two files line-aligned for
                // restoreWorkout.
                this.routeWriter.write(route.toString());
                this.routeWriter.newLine();
                this.hrWriter.write(hr.toString());
                this.hrWriter.newLine();
                flushWriter();
            } catch (IOException e) {
                Log.e(TAG, "updateRouteHr error", e);
            }
        }

        /**
         * Copies the tick's values onto the workout. The stored distanceKm is derived from
         * distanceCm: 150000 cm becomes 1.5 km.
         */
        public void updateValuesDuringWorkout(int timeSeconds, int distanceCm, double distanceKmMax, double kcal,
                                              int kcalMax, double speedKkmph, double stamina, double aerobic,
                                              double anaerobic, int heartrate, boolean gpsGet) {
            this.timeSeconds = timeSeconds;
            if (mGomoreSdkInit) {
                // The switch happens once: after it, typeId is no longer "indoorrun", so the check
                // fails on later ticks.
                if (WORKOUT_TYPE_RUNNING.equals(workoutType) && "indoorrun".equals(typeId) && timeSeconds <= CHECK_GPS_TIMEOUT && gpsGet) {
                    this.typeId = "run";
                }
            }
            this.distanceCm = distanceCm;
            this.distanceKm = distanceCm / 100000.0;
            this.distanceKmMax = distanceKmMax;
            this.kcal = (int) kcal;
            this.kcalDouble = kcal;
            this.kcalMax = kcalMax;
            this.speedKkmph = speedKkmph;
            this.stamina = stamina;
            this.aerobic = aerobic;
            this.anaerobic = anaerobic;
            this.heartrate = heartrate;
        }

        /**
         * Folds any open pause into pauseSec before the writers close.
         */
        public void stopWorkout(int endEpochtime, int restingHeartrate) {
            this.endEpochtime = endEpochtime;
            this.timeEnd = sdf.format(new Date(((long) endEpochtime) * 1000));
            this.restingHeartrate = restingHeartrate;
            unPause(SPORTMODE_STATUS_STOP, endEpochtime);
            closeWriter();
        }

        public void updateQuestion(String questionnaire) {
            //ANS = BREATH_INDEX * 3 + RPE_INDEX
            int ans = Integer.parseInt(questionnaire);
            // "5" gives 5 / 3 = 1, BREATH_HARD, and 5 % 3 = 2, RPE_L_EASY. A non-numeric answer
            // throws NumberFormatException, and a value outside 0 to 8 throws
            // ArrayIndexOutOfBoundsException.
            Log.d(TAG, "ANS: " + ans + ", breathIndex: " + (ans / 3) + ", rpeIndex: " + (ans % 3));
            this.questionBreath = QUESTION_BREATH_SELECTION[ans / 3];
            this.questionRpe = QUESTION_RPE_SELECTION[ans % 3];
        }

        public String toJsonString() {
            // Extends the getHashMap fields with the runtime state the restoring constructor
            // needs.
            HashMap<String, String> hashMap = getHashMap();
            hashMap.put("second", String.valueOf(second));
            hashMap.put("workoutId", String.valueOf(workoutId));
            hashMap.put("workoutType", workoutType);
            hashMap.put("startEpochtime", String.valueOf(startEpochtime));
            hashMap.put("endEpochtime", String.valueOf(endEpochtime));
            hashMap.put("status", status);
            hashMap.put("pauseEpochtime", String.valueOf(pauseEpochtime));
            hashMap.put("pauseSec", String.valueOf(pauseSec));
            hashMap.put("batchEpochtime", String.valueOf(batchEpochtime));
            hashMap.put("batchDistanceCM", String.valueOf(batchDistanceCM));
            hashMap.put("lastSaveEpochtime", String.valueOf((int) (System.currentTimeMillis() / 1000)));
            hashMap.put("speedKkmph", String.valueOf(speedKkmph));
            hashMap.put("stamina", String.valueOf(stamina));
            hashMap.put("aerobic", String.valueOf(aerobic));
            hashMap.put("anaerobic", String.valueOf(anaerobic));
            hashMap.put("heartrate", String.valueOf(heartrate));
            hashMap.put("withGomore", String.valueOf(withGomore));
            hashMap.put("kcalDouble", String.valueOf(kcalDouble));
            hashMap.put("pauseSecString", pauseData.toString());
            JSONObject obj = new JSONObject(hashMap);

            return obj.toString();
        }

        /**
         * for cycling: accumulates the distance of the current minute into a batch,
         * starting a new batch when the minute changes or when forced
         */
        public void updateBatchData(Context context, int epochtimeSec, int distanceCMDelta, boolean force) {
            // Only cycling keeps batches. The first call sets the batch start.
            if (!WORKOUT_TYPE_CYCLING.equals(this.workoutType))
                return;
            if (batchEpochtime == -1) {
                batchEpochtime = epochtimeSec;
            }
            // The minute test uses the wall clock, not epochtimeSec. A batch started at second 20
            // of a minute collects deltas until the clock reaches the next whole minute.
            if (!force && isSameMin(batchEpochtime * 1000L, System.currentTimeMillis())) {
                batchDistanceCM += distanceCMDelta;
            } else {
                int epochtime = batchEpochtime;
                int distance = batchDistanceCM;

                // The new batch starts with this tick's delta rather than zero.
                this.batchEpochtime = epochtimeSec;
                this.batchDistanceCM = distanceCMDelta;

            }
        }

        private boolean isSameMin(long epochtime, long now) {
            // Uses the default Calendar time zone. A batch at 12:34:50 gives the window from
            // 12:34:00 up to, but not including, 12:35:00.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(epochtime);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long start = c.getTimeInMillis();
            c.add(Calendar.MINUTE, 1);
            long end = c.getTimeInMillis();
            return now >= start && now < end;
        }

        public void complete(Context context) {
            // force with a zero delta always closes the current batch at the end epoch.
            updateBatchData(context, endEpochtime, 0, true);
        }
    }

    private void saveDebugMsg(String msg) {
        // Also stores the message under KEY_DEBUG_MESSAGE, overwriting the previous one. When
        // GomoreManager.DEBUG is set, it emits the message to JavaScript through the app's React
        // context.
        Log.d(TAG, msg);
        GomoreProfile.saveString(getApplicationContext(), GomoreProfile.KEY_DEBUG_MESSAGE, msg);
        if (GomoreManager.DEBUG) {
            WritableMap params = Arguments.createMap();
            params.putString("type", "debugMsg");
            params.putString("debugMsg", msg);
            GomoreManager.sendEventToJS(((MainApplication) getApplication()).getReactContext(), GomoreManager.EVENT_DEBUG, params);
        }
    }
}
