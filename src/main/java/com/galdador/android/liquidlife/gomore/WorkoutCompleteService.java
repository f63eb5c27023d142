/*
 * Turns a finished workout folder into upload files and, for GoMore workouts, uploads the data.
 * The workout description is read from the folder named in the intent. transformFileContent then
 * joins the line-per-record temporary files into JSON arrays, builds filtered and renumbered
 * copies for the GoMore upload and zips them. It also renames the folder after the end time and
 * rewrites the description. onHandleIntent then saves the workout row and, when the workout still
 * counts as GoMore and the network is up, uploads it and stores the returned recovery and stamina
 * values. mWorkout is the state shared by these steps.
 */
package com.galdador.android.liquidlife.gomore;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.sync.EditProfileTask;
import com.galdador.android.liquidlife.util.RequestHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class WorkoutCompleteService extends IntentService {
    private static final String TAG = WorkoutCompleteService.class.getSimpleName();
    /**
     * Names the workout folder, which must contain file_workout_upload and the two .tmp record
     * files.
     */
    public static final String EXTRA_WORKOUT_DIR = "workout_dir";

    /**
     * Set once per intent; transformFileContent and saveDebugMessage change its fileDir and
     * withGomore.
     */
    private GomoreService.WorkoutBase mWorkout;

    public WorkoutCompleteService() {
        super(WorkoutCompleteService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        MyService.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An empty folder value only logs and skips handling.
        String workoutDir = intent.getExtras().getString(EXTRA_WORKOUT_DIR, "");
        Log.d(TAG, "Handle complete workout: " + workoutDir);
        try {
            if (!TextUtils.isEmpty(workoutDir)) {
                mWorkout = getWorkout(workoutDir);
                if (mWorkout != null) {
                    Log.d(TAG, "Start Handle...");
                    Log.d(TAG, "Transform file content, zip and rename");
                    // Must run before the withGomore check: it renames the folder and can reset
                    // withGomore to 0 when no heart rate was found, so the branch below sees the
                    // transformed value.
                    transformFileContent();
                    if (mWorkout.withGomore != 1) {
                        // The two saves differ only in the fifth argument, 0 for non-GoMore and -1
                        // for GoMore workouts.
                        BLEDBConstants.WorkoutData.saveWorkout(this, mWorkout.workoutType, mWorkout.startEpochtime, mWorkout.endEpochtime, "", 0, 1);
                    } else {
                        BLEDBConstants.WorkoutData.saveWorkout(this, mWorkout.workoutType, mWorkout.startEpochtime, mWorkout.endEpochtime, "", -1, 1);
                        boolean isNetworkAvailable = RequestHelper.isNetworkAvailable(getApplicationContext());
                        Log.d(TAG, "Handle for gomore file networkConnected: " + isNetworkAvailable);
                        if (isNetworkAvailable) {
                            GomoreRequest.GomoreCalculateData calculateData = new GomoreRequest.GomoreCalculateData();
                            boolean uploadCompleted = GomoreRequest.uploadToGomoreServer(this, mWorkout, calculateData);
                            if (!TextUtils.isEmpty(calculateData.debugMsg)) {
                                saveDebugMessage(calculateData.debugMsg);
                            }
                            Log.d(TAG, "gomore uploadCompleted: " + uploadCompleted);
                            if (uploadCompleted) {
                                // Profile values are stored only after a completed upload; a
                                // negative staminaLevel means no level came back, so the stored
                                // level stays.
                                GomoreProfile.saveString(this, GomoreProfile.KEY_LAST_WORKOUT_TIME_END, calculateData.lastWorkoutEndTime);
                                GomoreProfile.saveInt(this, GomoreProfile.KEY_LAST_SECONDS_RECOVERY, calculateData.secondRecoveryTime);
                                if (calculateData.staminaLevel >= 0) {
                                    GomoreProfile.saveFloat(this, GomoreProfile.KEY_STAMINA_LEVEL, (float) calculateData.staminaLevel);

                                    WritableMap map = Arguments.createMap();
                                    map.putDouble("level", calculateData.staminaLevel);
                                    GomoreManager.sendEventToJS(((MainApplication) getApplication()).getReactContext(), GomoreManager.EVENT_STAMINA_LEVEL, map);

                                    // The stamina level is also saved as a health-data record at
                                    // the workout end time, then the profile update task is run.
                                    CustomizeType.HealthDataStruct hd = new CustomizeType.HealthDataStruct(mWorkout.endEpochtime, -20, (int) calculateData.staminaLevel);
                                    BLEDBConstants.HealthData.saveHealthDataFromCP(this, new ArrayList<>(Arrays.asList(hd)));
                                    EditProfileTask.updateStaminaLv(this);
                                }
                            }
                            // The status update with 0 runs after every upload attempt, successful
                            // or not, but not when there is no network.
                            CustomizeType.WorkoutStruct w = new CustomizeType.WorkoutStruct(mWorkout.workoutType, mWorkout.startEpochtime, mWorkout.endEpochtime, "", 0, 1);
                            BLEDBConstants.WorkoutData.updateStatus(this, w, 0, null);
                        } else {
                            saveDebugMessage("No network during upload");
                        }
                    }
                    Log.d(TAG, "End Handle...");
                }
            }
        } catch (Exception e) {
            // Any exception, including I/O errors from transformFileContent, is logged and ends
            // handling of this intent.
            Log.e(TAG, "An error occur", e);
        }
    }

    /**
     * Stores the message in the description and zips it with the two full record arrays from the
     * current, already renamed, folder.
     */
    private void saveDebugMessage(String msg) {
        mWorkout.debugMsg = msg;
        Gson gson = new Gson();
        String workoutStr = gson.toJson(mWorkout, GomoreService.WorkoutBase.class);
        FileUtility.saveStringToFile(mWorkout.fileDir, "file_workout_upload", workoutStr);
        String[] list = {mWorkout.fileDir + "/file_STA_HR_Kcal_original", mWorkout.fileDir + "/file_route", mWorkout.fileDir + "/file_workout_upload"};
        FileUtility.zip(list, "fileupload_eten.zip", mWorkout.fileDir);
    }

    /**
     * Returns null when Gson cannot parse the description.
     */
    public static GomoreService.WorkoutBase getWorkout(String workoutDir) {
        String workoutContent = FileUtility.readFile(workoutDir, "file_workout_upload");
        Gson gson = new Gson();
        GomoreService.WorkoutBase workout = null;
        try {
            workout = gson.fromJson(workoutContent, GomoreService.WorkoutBase.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "parse workout error", e);
        }
        return workout;
    }

    /**
     * Each .tmp file holds one JSON object per line, and line i of both files describes the same
     * second. Both are written out whole as bracketed, comma-joined arrays, with filtered copies
     * for the GoMore upload.
     */
    private void transformFileContent() throws Exception {
        File routeTemp = new File(mWorkout.fileDir, "file_route.tmp");
        File hrTemp = new File(mWorkout.fileDir, "file_STA_HR_Kcal_original.tmp");
        BufferedReader br1 = new BufferedReader(new FileReader(routeTemp));
        BufferedReader br2 = new BufferedReader(new FileReader(hrTemp));
        // Append mode keeps any content already in these files ahead of the new opening bracket.
        BufferedWriter bw1 = new BufferedWriter(new FileWriter(mWorkout.fileDir + "/file_route", true));
        BufferedWriter bw2 = new BufferedWriter(new FileWriter(mWorkout.fileDir + "/file_STA_HR_Kcal_original", true));
        bw1.write("[");
        bw2.write("[");

        BufferedWriter bwRun1 = null;
        BufferedWriter bwRun2 = null;
        BufferedWriter bwGomoreRun2 = null;
        boolean isRunType = "run".equals(mWorkout.typeId);
        boolean withGomore = mWorkout.withGomore == 1;
        Log.d(TAG, "transformFileContent isRunType: " + isRunType + ", withGomore: " + withGomore);
        // Run workouts get route and heart-rate copies in gomoreRun whatever withGomore is; other
        // GoMore workouts get a heart-rate copy and an empty route array in gomoreIndoorRun.
        if (isRunType) {
            String gomoreRun = mWorkout.fileDir + "/gomoreRun";
            new File(mWorkout.fileDir, "gomoreRun").mkdirs();
            bwRun1 = new BufferedWriter(new FileWriter(gomoreRun + "/file_route", true));
            bwRun2 = new BufferedWriter(new FileWriter(gomoreRun + "/file_STA_HR_Kcal_original", true));
            bwRun1.write("[");
            bwRun2.write("[");

        } else if (withGomore) {
            String gomoreIndoorRun = mWorkout.fileDir + "/gomoreIndoorRun";
            new File(mWorkout.fileDir, "gomoreIndoorRun").mkdirs();

            bwGomoreRun2 = new BufferedWriter(new FileWriter(gomoreIndoorRun + "/file_STA_HR_Kcal_original", true));
            bwGomoreRun2.write("[");

            BufferedWriter rr = new BufferedWriter(new FileWriter(gomoreIndoorRun + "/file_route", true));
            rr.write("[]");
            rr.close();
        }

        Double lastLongitude = null;
        Double lastLatitude = null;
        Double lastVerticalAccuracy = null;
        Double lastAltitude = null;
        Double lastHorizontalAccuracy = null;
        String line1;
        String line2;

        boolean isFirst = true;
        boolean isFirstForRun = true;
        boolean isFirstForGomoreRun = true;
        int count = 0;
        boolean withHeartRate = false;
        int lastHeartRate = -1;
        // The two files are read in lockstep and the loop stops when either ends, so extra lines
        // in the longer one are dropped.
        while((line1 = br1.readLine()) != null && (line2 = br2.readLine()) != null) {
            // The full arrays receive every line unchanged, including lines that the copies below
            // skip.
            if (!isFirst) {
                bw1.write(",");
                bw2.write(",");
            }
            bw1.write(line1);
            bw2.write(line2);
            isFirst = false;
            if (isRunType) {
                JSONObject j1 = new JSONObject(line1);
                JSONObject j2 = new JSONObject(line2);
                int tempSecond = j1.getInt("second");
                // A missing heartrate field reuses the last kept value. Example: if records 1 to 3
                // lack it and record 4 has 80, the first kept record is 4, renumbered 1, and a
                // following record without a value repeats 80.
                int tempHeartRate = j2.optInt("heartrate", lastHeartRate);
                double tempLongitude = j1.optDouble("longitude", -1);
                // Records in the first 30 seconds are skipped until a GPS fix appears; later
                // records without a fix are kept even if no fix ever came.
                if (tempSecond <= 30 && tempLongitude == -1 && lastLongitude == null) {
                    //skip if there is no longitude yet near the start
                    continue;
                } else {
                    if (tempHeartRate == -1) {
                        //skip if there is no heart rate
                        continue;
                    }
                    if (!isFirstForRun) {
                        bwRun1.write(",");
                        bwRun2.write(",");
                    }
                    withHeartRate = true;
                    lastHeartRate = tempHeartRate;
                    count++;
                    // Kept records are renumbered from 1, so skipped records leave no gaps in the
                    // copies.
                    j1.put("second", count);
                    j2.put("second", count);
                    // A record without a fix takes the last fix, with incline and elevation gain
                    // set to zero; before any fix the values are null, and org.json put with null
                    // removes the key.
                    if (tempLongitude == -1) {
                        j1.put("longitude", lastLongitude);
                        j1.put("latitude", lastLatitude);
                        j1.put("verticalAccuracy", lastVerticalAccuracy);
                        j1.put("altitude", lastAltitude);
                        j1.put("horizontalAccuracy", lastHorizontalAccuracy);
                        j1.put("geo_incline", 0);
                        j1.put("elevation_gain", 0);
                    } else {
                        lastLongitude = tempLongitude;
                        lastLatitude = j1.getDouble("latitude");
                        lastVerticalAccuracy = j1.getDouble("verticalAccuracy");
                        lastAltitude = j1.getDouble("altitude");
                        lastHorizontalAccuracy = j1.getDouble("horizontalAccuracy");
                    }
                    bwRun1.write(j1.toString());
                    bwRun2.write(j2.toString());
                    isFirstForRun = false;
                }
            } else if (withGomore) {
                JSONObject j2 = new JSONObject(line2);
                int tempHeartRate = j2.optInt("heartrate", lastHeartRate);
                if (tempHeartRate == -1) {
                    //skip if there is no heart rate
                    continue;
                }
                if (!isFirstForGomoreRun) {
                    bwGomoreRun2.write(",");
                }
                withHeartRate = true;
                lastHeartRate = tempHeartRate;
                count++;
                j2.put("second", count);
                bwGomoreRun2.write(j2.toString());
                isFirstForGomoreRun = false;
            }
        }
        bw1.write("]");
        bw2.write("]");
        br1.close();
        br2.close();
        bw1.close();
        bw2.close();
        if (bwRun1 != null) {
            bwRun1.write("]");
            bwRun2.write("]");
            bwRun1.close();
            bwRun2.close();
        }
        if (bwGomoreRun2 != null) {
            bwGomoreRun2.write("]");
            bwGomoreRun2.close();
        }

        // Only GoMore workouts are zipped here, so a run without GoMore keeps its gomoreRun files
        // unzipped.
        if (withGomore) {
            String[] zipFiles = null;
            if (!isRunType) {
                zipFiles = new String[2];
                zipFiles[0] = mWorkout.fileDir + "/gomoreIndoorRun/file_STA_HR_Kcal_original";
                zipFiles[1] = mWorkout.fileDir + "/gomoreIndoorRun/file_route";
            } else {
                zipFiles = new String[2];
                zipFiles[0] = mWorkout.fileDir + "/gomoreRun/file_STA_HR_Kcal_original";
                zipFiles[1] = mWorkout.fileDir + "/gomoreRun/file_route";
            }
            FileUtility.zip(zipFiles, "fileupload.zip", mWorkout.fileDir);
        }

        // The temporary files are deleted only after all writers are closed.
        Log.d(TAG, "routeTemp delete: " + routeTemp.delete() + ", hrTemp delete: " + hrTemp.delete());

        // fileDir is updated to the renamed folder, so every later write and zip goes to the new
        // location.
        mWorkout.fileDir = FileUtility.renameFolder(String.valueOf(mWorkout.endEpochtime), mWorkout.fileDir);

        // A GoMore workout with no kept heart-rate record is saved as non-GoMore and skips the
        // upload.
        if (withGomore && !withHeartRate) {
            mWorkout.withGomore = 0;
        }

        Gson gson = new Gson();
        String workoutStr = gson.toJson(mWorkout, GomoreService.WorkoutBase.class);
        // The rewritten description carries the new fileDir and withGomore, and it is zipped with
        // the two full arrays into fileupload_eten.zip.
        FileUtility.saveStringToFile(mWorkout.fileDir, "file_workout_upload", workoutStr);
        String[] list = {mWorkout.fileDir + "/file_STA_HR_Kcal_original", mWorkout.fileDir + "/file_route", mWorkout.fileDir + "/file_workout_upload"};
        FileUtility.zip(list, "fileupload_eten.zip", mWorkout.fileDir);
    }
}
