/*
 * Uploads recorded workouts, run as periodic JobScheduler job 5 every 15 minutes through
 * SyncJobService. handleJob first calls handleGomoreFiles, which sends each workout returned for
 * the filter value -1 to the Gomore server through GomoreRequest, stores any stamina level it gets
 * back and then writes status 0 for that row. handleJob then queries with the value 0, the same
 * value handleGomoreFiles writes. It uploads each returned row's file in a multipart POST and sets
 * status 1 on each success. success is true only when every row was accepted or there were none.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.gomore.GomoreManager;
import com.galdador.android.liquidlife.gomore.GomoreProfile;
import com.galdador.android.liquidlife.gomore.GomoreRequest;
import com.galdador.android.liquidlife.gomore.GomoreService;
import com.galdador.android.liquidlife.gomore.WorkoutCompleteService;
import com.galdador.android.liquidlife.util.Config;
import com.galdador.android.liquidlife.util.RequestHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadWorkoutTask extends BasicJobTask {
    public static final int JOB_ID = 5;
    /**
     * 15 * 60 * 1000 = 900000 ms between periodic runs.
     */
    private static final int TIME_PERIODIC = 15 * 60 * 1000;

    public UploadWorkoutTask(Context context) {
        super(context);
    }

    public static JobInfo getJobConfig(Context context) {
        return new JobInfo.Builder(JOB_ID,
                new ComponentName(context, SyncJobService.class))
                .setPeriodic(TIME_PERIODIC)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
    }

    public UploadWorkoutTask(Context context, JobParameters jobParams, Callback callback) {
        super(context, jobParams, callback);
    }

    @Override
    protected void handleJob() throws InterruptedIOException {
        Log.d(TAG, "START");

        if (RequestHelper.isNetworkAvailable(mContext)) {
            // The Gomore pass runs before the query below, so the statuses it writes are already
            // in place when the upload list is read.
            handleGomoreFiles();

            ArrayList<CustomizeType.WorkoutStruct> workoutdata =
                    BLEDBConstants.WorkoutData.getWorkoutList(mContext,
                            null, null, null,
                            new Integer[]{0}, null);
            int size = workoutdata.size();
            Log.d(TAG, "uploadWorkout size: " + size);
            if (size != 0) {
                int successCount = 0;
                // Each workout gets its own request, so one failure does not stop the rest; a
                // failure only lowers successCount.
                for (CustomizeType.WorkoutStruct workout : workoutdata) {
                    try {
                        Map<String, String> param = new HashMap<>();
                        param.put("type", workout.getType());
                        param.put("timeStart", String.valueOf(workout.getStartTime()));
                        param.put("timeEnd", String.valueOf(workout.getEndTime()));

                        RequestHelper.RespModel resp = RequestHelper.getUploadResponse(TAG,
                                Config.getWebServiceURL(mContext, Config.WEBSERVICE_WORKOUT),
                                "POST", param, workout.getFilePath(mContext),
                                getCommonHeaders());
                        if (resp.respCode == HttpURLConnection.HTTP_OK) {
                            JSONObject obj = new JSONObject(resp.respBody);
                            // optBoolean treats a missing success key as false instead of
                            // throwing.
                            if (obj.optBoolean("success", false)) {
                                BLEDBConstants.WorkoutData
                                        .updateStatus(mContext, workout, 1, null);
                                successCount++;
                            } else {
                                checkIsTokenExpireByResponse(obj);
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "json parse error: ", e);
                    }
                }
                // Example: 3 rows with 2 accepted gives successCount 2, so success is false.
                success = successCount == size;
            } else {
                success = true;
            }
        }

        Log.d(TAG, "END");
    }

    private void handleGomoreFiles() {
        ArrayList<CustomizeType.WorkoutStruct> workoutdata =
                BLEDBConstants.WorkoutData.getWorkoutList(mContext,
                        null, null, null,
                        new Integer[]{-1}, null);
        // The query order is reversed, so the stamina level kept after the loop comes from the
        // last workout processed, which is the first row the query returned.
        Collections.reverse(workoutdata);
        int size = workoutdata.size();
        int successCount = 0, failedCount = 0, retryCount = 0;

        Float staminaLevel = null;
        for (CustomizeType.WorkoutStruct workout : workoutdata) {
            GomoreService.WorkoutBase w = WorkoutCompleteService.getWorkout(workout.getFolderPath(mContext));
            // The network is checked for each workout. A row reached after the network drops only
            // increments retryCount and keeps its status untouched.
            boolean network = RequestHelper.isNetworkAvailable(mContext);
            if (network) {
                GomoreRequest.GomoreCalculateData calculateData = new GomoreRequest.GomoreCalculateData();
                boolean uploadCompleted = GomoreRequest.uploadToGomoreServer(mContext, w, calculateData);
                Log.d(TAG, "gomore uploadCompleted: " + uploadCompleted);
                if (uploadCompleted) {
                    // A negative stamina level is not stored. Only non-negative values are saved,
                    // as a health data row at the workout's end time.
                    if (calculateData.getStaminaLevel() >= 0) {
                        staminaLevel = (float) calculateData.getStaminaLevel();

                        BLEDBConstants.HealthData.saveHealthDataFromCP(mContext,
                                new ArrayList<>(Arrays.asList(
                                        new CustomizeType.HealthDataStruct(workout.getEndTime(),
                                                -20, staminaLevel.intValue()))));
                    }
                    successCount++;
                } else {
                    failedCount++;
                }

                // Status 0 is written whether the Gomore upload succeeded or failed, as long as
                // the network was up.
                BLEDBConstants.WorkoutData.updateStatus(mContext, workout, 0, null);
            } else {
                retryCount++;
            }
        }

        // The stamina level is saved to GomoreProfile, sent to the JavaScript side as the level
        // field and pushed through EditProfileTask. This happens only once, after the loop, with
        // the last value found.
        if (staminaLevel != null && staminaLevel >= 0) {
            Log.d(TAG, "staminal lv update: " + staminaLevel);
            GomoreProfile.saveFloat(mContext, GomoreProfile.KEY_STAMINA_LEVEL, staminaLevel);

            WritableMap params = Arguments.createMap();
            params.putDouble("level", staminaLevel);
            GomoreManager.sendEventToJS(((MainApplication) mContext.getApplicationContext()).getReactContext(),
                    GomoreManager.EVENT_STAMINA_LEVEL, params);

            EditProfileTask.updateStaminaLv(mContext);
        }

        // Each iteration increments exactly one counter, so successCount plus failedCount plus
        // retryCount always equals size.
        Log.d(TAG, "Finish handleGomoreFiles size: " + size
                + ", successCount: " + successCount
                + ", failedCount: " + failedCount
                + ", retryCount: " + retryCount);
    }
}
