/*
 * Downloads the workout list from the workout web service page by page over a time window and
 * saves each page to the local workout table. The server's "next" field drives the loop, and the
 * cursor lives in the job extras so a retry can resume at the page that failed. Once the list is
 * complete, or a failed run may not retry, the job that fetches each workout's file is scheduled.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.util.Config;
import com.galdador.android.liquidlife.util.RequestHelper;

import java.io.InterruptedIOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadWorkoutListTask extends BasicJobTask {
    public static final int JOB_ID = 6;

    private static final String KEY_AFTER = "AFTER";
    private static final String KEY_TIME_START = "TIME_START";
    private static final String KEY_TIME_END = "TIME_END";

    private int timeStart;
    private int timeEnd;
    /**
     * Cursor for the after parameter. It is empty on a first run, because getJobConfig puts none
     * in the extras, and is then overwritten by each page's "next".
     */
    private String after;

    public DownloadWorkoutListTask(Context context, JobParameters params, Callback callback) {
        super(context, params, callback);
        PersistableBundle extrasBundle = params.getExtras();
        this.timeStart = extrasBundle.getInt(KEY_TIME_START);
        this.timeEnd = extrasBundle.getInt(KEY_TIME_END);
        this.after = extrasBundle.getString(KEY_AFTER, "");
    }

    /**
     * minLatency and interval are seconds and become milliseconds. scheduleDownloadWorkout passes
     * 0 and 1, so the job may run at once and must run within 1000 ms.
     */
    public static JobInfo getJobConfig(Context context, int timeStart, int timeEnd, int minLatency, int interval) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt(KEY_TIME_START, timeStart);
        bundle.putInt(KEY_TIME_END, timeEnd);

        return new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(minLatency * 1000)
                .setOverrideDeadline(interval * 1000)
                .setExtras(bundle)
                .setPersisted(true)
                .build();
    }

    /**
     * The loop ends with success true when "next" is empty. A non-200 code, a false "success"
     * field or a JSON error ends it with success false and the cursor kept. Without network no
     * request is made and success stays false.
     */
    @Override
    protected void handleJob() throws InterruptedIOException {
        Log.d(TAG, "START");

        boolean success = false;

        if (RequestHelper.isNetworkAvailable(mContext)) {
            do {
                String url = Config.getWebServiceURL(mContext, Config.WEBSERVICE_WORKOUT) + "?timeEnd=" + timeEnd +
                        "&timeStart=" + timeStart + (TextUtils.isEmpty(after) ? "" : ("&after=" + after));
                RequestHelper.RespModel resp = RequestHelper.getResponse(TAG, url, "GET", null, CONTENT_TYPE, getCommonHeaders());
                if (resp.respCode == 200) {
                    try {
                        JSONObject json = new JSONObject(resp.respBody);
                        if (json.getBoolean("success")) {
                            ArrayList<CustomizeType.WorkoutStruct> workoutList = new ArrayList<>();
                            JSONArray arr = json.getJSONArray("datas");
                            for (int n = 0; n < arr.length(); n++) {
                                JSONObject element = arr.getJSONObject(n);
                                // Each entry needs string type and fileUrl and int timeStart and
                                // timeEnd. A missing or mistyped field throws JSONException and
                                // drops the whole page, while pages saved earlier stay saved.
                                workoutList.add(new CustomizeType.WorkoutStruct(
                                        element.getString("type"),
                                        element.getInt("timeStart"),
                                        element.getInt("timeEnd"),
                                        element.getString("fileUrl")));
                            }
                            Log.d(TAG, "insert workout data size: " + workoutList.size());
                            if (workoutList.size() != 0) {
                                BLEDBConstants.WorkoutData.saveListFromServer(mContext, workoutList);
                            }

                            // If a later page fails, after still points at it, so the retry below
                            // starts there rather than at page one.
                            after = json.optString("next", "");
                            if (TextUtils.isEmpty(after)) {
                                success = true;
                            }
                        } else {
                            break;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "parse response error", e);
                        break;
                    }
                } else {
                    Log.d(TAG, "Server response error when downloadWorkout");
                    break;
                }
            } while (!TextUtils.isEmpty(after));
        }

        // A failure with tokenValidate() true is retried in 5 to 10 minutes from the kept cursor.
        // A full download, or a failure where tokenValidate() is false, schedules
        // DownloadWorkoutTask instead. Because of &&, tokenValidate() runs only after a failure.
        if (!success && tokenValidate()) {
            //re-schedule next action after 5~10 minute
            Log.d(TAG, "re-schedule after 5~10 min with timeStart: " + timeStart + ", timeEnd: " + timeEnd + ", after: " + after);
            PersistableBundle bundle = new PersistableBundle();
            bundle.putInt(KEY_TIME_START, timeStart);
            bundle.putInt(KEY_TIME_END, timeEnd);
            bundle.putString(KEY_AFTER, after);

            JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(mContext, SyncJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(300000)
                    .setOverrideDeadline(600000)
                    .setExtras(bundle)
                    .setPersisted(true)
                    .build());
        } else {
            //schedule the download of the workout files
            Log.d(TAG, "schedule download workout");
            JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // DownloadWorkoutTask takes its work from the database, so it still has the pages
            // saved before any failure.
            jobScheduler.schedule(DownloadWorkoutTask.getJobConfig(mContext));
        }

        Log.d(TAG, "END");
    }
}
