/*
 * Sends the user's step and water goals, read through NotificationUtils, to the server as a JSON
 * PUT, run as JobScheduler job 9 through SyncJobService. updateGoal schedules the job to run
 * almost at once, replacing any pending job with that id. handleJob uploads only when both goals
 * are positive and, when the network is missing or the reply is not a success, schedules the same
 * id again 5 to 10 minutes later as long as tokenValidate() allows it.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.galdador.android.liquidlife.util.Config;
import com.galdador.android.liquidlife.util.RequestHelper;
import com.galdador.android.message.NotificationUtils;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class UploadGoalTask extends BasicJobTask {
    public static final int JOB_ID = 9;

    public UploadGoalTask(Context context) {
        super(context);
    }

    public static JobInfo getJobConfig(Context context) {
        // Minimum latency 0 and a 1 * 1000 = 1000 ms deadline make the job run within about a
        // second of updateGoal.
        return new JobInfo.Builder(JOB_ID,
                new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0)
                .setOverrideDeadline(1 * 1000)
                .setPersisted(true)
                .build();
    }

    public static void updateGoal(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(getJobConfig(context));
    }

    public UploadGoalTask(Context context, JobParameters jobParams, Callback callback) {
        super(context, jobParams, callback);
    }

    @Override
    protected void handleJob() throws InterruptedIOException {
        Log.d(TAG, "START");
        int goalWater = NotificationUtils.getWaterGoal(mContext);
        String strSteps = NotificationUtils.getStepsGoal(mContext);
        Log.d(TAG, "handleJob goalWater =" + goalWater + ", strSteps = " + strSteps);
        // With either goal zero or below, nothing is sent, nothing is rescheduled and the
        // inherited success field is not written.
        if (goalWater > 0 && Integer.parseInt(strSteps) > 0) {
            // This local success shadows the inherited field until it is copied over after the
            // request, so every failure path leaves it false.
            boolean success = false;
            boolean network = RequestHelper.isNetworkAvailable(mContext);
            if (network) {
                try {
                    JSONObject obj = new JSONObject();
                    // The steps goal arrives as a String and is parsed to an int, so the JSON
                    // carries numbers for both fields.
                    obj.put("steps", Integer.parseInt(strSteps));
                    obj.put("water", goalWater);

                    RequestHelper.RespModel resp = RequestHelper.getResponse(TAG,
                            Config.getWebServiceURL(mContext, Config.WEBSERVICE_GOAL),
                            "PUT", obj.toString(),
                            CONTENT_TYPE, getCommonHeaders());

                    if (resp.respCode == HttpURLConnection.HTTP_OK) {
                        JSONObject jsonObject = new JSONObject(resp.respBody);
                        success = jsonObject.getBoolean("success");
                        Log.d(UploadGoalTask.class.getSimpleName(), "END success = " + success);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "sendToken timeout or json parse error", e);
                }
            }

            this.success = success;
            // Both a missing network and a non-success reply lead to a retry. The retry uses a
            // 300000 to 600000 ms window rather than the near-immediate one from getJobConfig.
            if (tokenValidate() && (!network || !success)) {
                Log.d(TAG, "re-schedule 5-10 min");
                JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                JobInfo newInfo = new JobInfo.Builder(JOB_ID,
                        new ComponentName(mContext, SyncJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(5 * 60 * 1000)
                        .setOverrideDeadline(10 * 60 * 1000)
                        .setPersisted(true)
                        .build();
                scheduler.schedule(newInfo);
            }
        }

        Log.d(TAG, "END");
    }

}
