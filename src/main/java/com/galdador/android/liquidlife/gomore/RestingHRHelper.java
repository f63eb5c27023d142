/*
 * Records a three-minute resting heart-rate session and uploads it for calculation. A broadcast
 * receiver keeps the latest heart-rate reading in `heart`. A one-second timer task moves that
 * reading into `array` as one sample per second, so the receiver and the timer thread share
 * `heart`, `second` and `array`. startMeasure and pauseMeasure start and stop the timer and
 * receiver, and a pause keeps the samples so the session can resume. stopMeasure pads the samples
 * to 180 seconds, writes and zips them, uploads them through GomoreRequest and returns the
 * server's average heart rate, -1 when the upload chain fails or -2 when no heart rate was
 * recorded. cancelMeasure deletes the upload folder and resets all state.
 */
package com.galdador.android.liquidlife.gomore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galdador.android.liquidlife.MyBroadcastReceiver;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.ble.BleConstants;
import com.galdador.android.liquidlife.file.FileHelperManager;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestingHRHelper {
    private static final String TAG = RestingHRHelper.class.getSimpleName();
    private static final String FOLDER = "RestingHR";
    public static final String FOLDER_DEBUG = "RestingHR_debug";
    public static final String FILE_RESULT = "resting_hr_result";
    /**
     * Session length in seconds (180): the timer task stops adding samples at this count,
     * stopMeasure pads to it, and the upload reports it as the duration.
     */
    private static final int RECORD_TIME = 60 * 3;

    /**
     * Latest reading from the receiver, or -1 when none has arrived since the timer task last
     * consumed it.
     */
    private int heart = -1;
    /**
     * Seconds recorded so far; -1 means no session exists, which lets startMeasure tell a fresh
     * start from a resume after pauseMeasure.
     */
    private int second = -1;
    private String filePath;
    private Timer mRestingTimer;
    private JSONArray array;
    private Date timeStart;
    private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public RestingHRHelper(ReactApplicationContext context) {
        mContext = context;
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void startMeasure() {
        // A non-null timer means a session is running, so a repeated start only logs.
        if (mRestingTimer == null) {
            Log.d(TAG, "Start measure");
            MyService.registerReceiver(mContext, (MyBroadcastReceiver) mHeartReceiver);
            // Only a fresh session clears the samples; after pauseMeasure, `second` keeps its
            // count and the existing array and timeStart are reused, so recording continues at the
            // next second.
            if (second == -1) {
                heart = -1;
                filePath = "";
                second = 0;
                array = new JSONArray();
                timeStart = new Date();
            }
            mRestingTimer = new Timer("measure-resting-hr");
            // Fires at once and then every 1000 ms; each run appends one sample until 180 are
            // stored.
            mRestingTimer.scheduleAtFixedRate(new RestingHRTask(), new Date(), 1000);
        } else {
            Log.d(TAG, "Already measuring when start...");
        }
    }

    /**
     * Stops the timer and receiver but leaves heart, second, array and timeStart intact for a
     * later startMeasure.
     */
    public void pauseMeasure() {
        if (mRestingTimer != null) {
            mRestingTimer.cancel();
            mContext.unregisterReceiver(mHeartReceiver);
            mRestingTimer = null;
        } else {
            Log.d(TAG, "Not measuring when pause...");
        }
    }

    public void cancelMeasure() {
        if (mRestingTimer != null) {
            mRestingTimer.cancel();
            mContext.unregisterReceiver(mHeartReceiver);
            mRestingTimer = null;
        } else {
            Log.d(TAG, "Not measuring when cancel...");
        }
        // Removes the upload folder left by an earlier failed stopMeasure; resetStatus then makes
        // the next start a fresh session.
        File dir = new File(mContext.getFilesDir() + "/" + FOLDER);
        if (dir.exists()) {
            clearFile(dir.getAbsolutePath());
        }
        resetStatus();
    }

    /**
     * When the upload fails after heart rate was recorded, files and state are kept, so calling
     * this again retries with the same, already padded samples.
     */
    public int stopMeasure() {
        int restingHR = -1;
        if (mRestingTimer != null) {
            mRestingTimer.cancel();
            mContext.unregisterReceiver(mHeartReceiver);
            mRestingTimer = null;
        } else {
            Log.d(TAG, "Not measuring when stop..., may retry");
        }

        // array is null when no measure was started since the last reset.
        if (array != null && array.length() != 0) {
            try {
                // pad the record up to the full measuring time
                for (int i = array.length() + 1; i <= RECORD_TIME; i++) {
                    JSONObject jsonHR = new JSONObject();
                    jsonHR.put("second", i);
                    jsonHR.put("heartrate", 0);
                    array.put(jsonHR);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Zero marks a missing reading, so the session counts as measured only if at least one
            // sample is nonzero.
            boolean hasHeartrate = false;
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    int temp = obj.optInt("heartrate", 0);
                    if (temp != 0) {
                        hasHeartrate = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (hasHeartrate) {
                File dir = new File(mContext.getFilesDir() + "/" + FOLDER);
                dir.mkdirs();
                filePath = dir.getAbsolutePath();

                // The samples and an empty route array are zipped together into fileupload.zip,
                // which the upload map names under file_zip.
                FileUtility.saveJSONToFile(filePath, "file_STA_HR_Kcal_original", array);
                JSONArray arrayRoute = new JSONArray();
                FileUtility.saveJSONToFile(filePath, "file_route", arrayRoute);

                // Per-session debug copy named by start time in whole seconds; a start of
                // 5,000,500 ms gives folder 5000. It is not cleared on success and later receives
                // the result message.
                File debugFolder = new File(mContext.getFilesDir() + "/" + FOLDER_DEBUG + "/" + (int) (timeStart.getTime()/1000));
                debugFolder.mkdirs();
                String debugDir = debugFolder.getAbsolutePath();
                FileUtility.saveJSONToFile(debugDir, "file_STA_HR_Kcal_original", array);

                String debugMsg = "";
                String[] fileList = new String[2];
                fileList[0] = filePath + "/file_STA_HR_Kcal_original";
                fileList[1] = filePath + "/file_route";
                FileUtility.zip(fileList, "fileupload.zip", filePath);

                // Duration and end time always assume the full RECORD_TIME: the end is start plus
                // 180,000 ms, whatever the number of seconds actually recorded.
                HashMap<String, String> map = new HashMap<>();
                map.put("time_seconds", String.valueOf(RECORD_TIME));
                map.put("distance_km", "0");
                map.put("time_start", sdf.format(timeStart));
                map.put("time_end", sdf.format(new Date(timeStart.getTime() + RECORD_TIME*1000)));
                map.put("distance_km_max", "0");
                map.put("app_version", "android");
                map.put("type_id", "indoorrun");
                map.put("kcal", "0");
                map.put("kcal_max", "0");
                map.put("question_breath", "BREATH_EASY");
                map.put("question_muscle", "MUSCLE_FINE");
                map.put("question_rpe", "RPE_L_EASY");
                map.put("file_zip", "fileupload.zip");
                map.put("mission_status", "1");
                map.put("mission_name", "mission_hr_resting");
                map.put("file_path", filePath);

                // Each request runs only if the previous one succeeded, and c gathers debug text
                // across all of them.
                GomoreProfile.UserInfo userInfo = GomoreProfile.getUserInfo(mContext);
                boolean hasLogin = GomoreRequest.ensureLogin(mContext, userInfo);
                if (hasLogin) {
                    GomoreRequest.GomoreCalculateData c = new GomoreRequest.GomoreCalculateData();
                    int workoutId = GomoreRequest.uploadWorkoutAndGetId(mContext, userInfo, map, c);
                    if (workoutId != -1) {
                        boolean isSuccess = GomoreRequest.startCalculate(mContext, userInfo, workoutId, c);
                        if (isSuccess) {
                            JSONArray result = GomoreRequest.getWorkoutData(mContext, userInfo, workoutId, c);
                            if (result != null) {
                                try {
                                    JSONObject js = result.getJSONObject(0);
                                    // getInt throws when heartrate_avg is absent, leaving
                                    // restingHR at -1.
                                    restingHR = js.getInt("heartrate_avg");
                                    c.debugMsg += " upload and calculator success. RESULT=[heartrate_min= "
                                            + js.optInt("heartrate_min", -1) + ", heartrate_avg= " + restingHR
                                            + ", heartrate_max= " + js.optInt("heartrate_max", -1) + " ]";
                                } catch (Exception e) {
                                    Log.d(TAG, "get result error", e);
                                }
                            }
                        }
                    }

                    // Files and state are cleared only on success; on failure they stay in place
                    // for a retry.
                    if (restingHR != -1) {
                        clearFile(filePath);
                        resetStatus();
                    }
                    debugMsg += c.debugMsg;
                    Log.d(TAG, "Upload resting hr finished - workoutId: " + workoutId + ", c: " + c.debugMsg + ", restingHR avg: " + restingHR);
                    Log.d(TAG, "Finish: " + map.toString());
                } else {
                    debugMsg += "Gomore ensure login failed";
                }
                // The result message is written to the debug folder on success, on upload failure
                // and on login failure alike.
                FileUtility.saveStringToFile(debugDir, FILE_RESULT, debugMsg);
            } else {
                restingHR = -2;
                Log.e(TAG, "Not receive any heartrate");
                // Nothing to upload, so the next startMeasure begins a fresh session.
                resetStatus();
            }
        } else {
            // Reached when no session was started or the timer never ran; state is left as it was.
            restingHR = -2;
            Log.e(TAG, "Not receive any heartrate in 3 min, should not be here");
        }

        return restingHR;
    }

    private void resetStatus() {
        heart = -1;
        second = -1;
        timeStart = null;
        filePath = null;
        array = null;
    }

    /**
     * Deletion goes through the FileHelperManager native module fetched from the React context.
     */
    private void clearFile(String fileDir) {
        FileHelperManager mgr = mContext.getNativeModule(FileHelperManager.class);
        mgr.removeFileOrDir(new File(fileDir));
    }

    private ReactApplicationContext mContext;

    /**
     * Registered in startMeasure and unregistered on pause, cancel and stop; only heart-rate
     * measurement broadcasts change `heart`, and other health IDs are ignored.
     */
    private final BroadcastReceiver mHeartReceiver = new MyBroadcastReceiver() {

        @Override
        public String[] actions() {
            return new String[]{BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE};
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int healthID = intent.getIntExtra(BleConstants.EXTRA_DATA_HEALTHDATA_HEALTHID, 0);
            String value = intent.getStringExtra(BleConstants.EXTRA_DATA_HEALTHDATA_VALUE);
            switch (healthID) {
                case BleConstants.HEALTHDATA_ID_HEARTRATE_MEASUREMENT:
                    heart = Integer.valueOf(value);
                    break;
            }
        }
    };

    /**
     * Runs on the timer thread; after 180 runs it does nothing more until the timer is cancelled.
     */
    public class RestingHRTask extends TimerTask {
        public void run() {
            if (second < RECORD_TIME) {
                second++;
                int tempHR = heart;
                if (tempHR == -1) {
                    tempHR = 0;
                }
                // Consuming the reading means each reading is recorded once: a value of 72
                // arriving before tick 11 is stored at second 11, and second 12 gets 0 unless
                // another reading arrives.
                heart = -1;

                try {
                    JSONObject jsonHR = new JSONObject();
                    jsonHR.put("second", second);
                    jsonHR.put("heartrate", tempHR);
                    array.put(jsonHR);
                    Log.d(TAG, "record resting hr - [seconds: " + second + ", heart: " + tempHR + "]");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
