/*
 * Sends the device's FCM token to the server as a JSON PUT with "device" and "token". It runs
 * either as a scheduled job through SyncJobService or directly from the logout pool. On logout it
 * sends an empty token. Otherwise it uses the token cached in default SharedPreferences, fetching
 * one from Firebase and caching it when none is stored. A failed upload that is not part of logout
 * reschedules itself.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdador.android.liquidlife.util.Config;
import com.galdador.android.liquidlife.util.RequestHelper;
import com.galdador.android.liquidlife.util.SharedPrefHelper;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.InterruptedIOException;

import org.json.JSONObject;

public class UpdatedFCMTokenTask extends BasicJobTask {
    /**
     * Both getJobConfig and the retry use this ID, so a new schedule replaces any pending run.
     */
    public final static int JOB_ID = 8;
    /**
     * Stays false for the job-service constructor; only the logout path sets it to true.
     */
    private boolean onLogout = false;

    public UpdatedFCMTokenTask(Context context, JobParameters param, Callback callback) {
        super(context, param, callback);
    }

    public UpdatedFCMTokenTask(Context context, boolean onLogout) {
        super(context);
        this.onLogout = onLogout;
    }

    public static JobInfo getJobConfig(Context context) {
        // Runs with any network, no minimum delay and a 1000 ms deadline, and the job is kept
        // across reboots.
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)    // ANY
                .setMinimumLatency(0)
                .setOverrideDeadline(1000)
                .setPersisted(true)
                .build();

        return jobInfo;
    }

    public static void updateToken(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo j = getJobConfig(context);
        jobScheduler.schedule(j);
    }

    @Override
    protected void handleJob() throws InterruptedIOException {
        Log.d(TAG, "START");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to "" so that the length check below works when no token is stored.
        String fcmToken = sp.getString(SharedPrefHelper.KEY_FCM_TOKEN, "");
        Log.d("UpdatedFCMTokenTask", "START token = " + fcmToken + ", onLogout = " + onLogout);
        if (onLogout) {
            // The logout run sends an empty string whatever token is stored.
            fcmToken = "";
        } else if (fcmToken.length() == 0) {
            fcmToken = FirebaseInstanceId.getInstance().getToken();
            SharedPrefHelper.saveString(mContext, SharedPrefHelper.KEY_FCM_TOKEN, fcmToken);
        }
        Log.d("UpdatedFCMTokenTask", "START getToken = " + fcmToken);
        // A run that is not part of logout and has no token (null or empty) sends nothing and
        // schedules no retry.
        if (onLogout || (fcmToken != null && fcmToken.length() > 0)) {
            boolean bSuccess = false;
            boolean isNetworkAvailable = RequestHelper.isNetworkAvailable(mContext);
            if (isNetworkAvailable) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("device", "android");
                    obj.put("token", fcmToken);
                    RequestHelper.RespModel resp = RequestHelper.getResponse(
                            TAG,
                            Config.getWebServiceURL(mContext, Config.WEBSERVICE_FCM_TOKEN),
                            "PUT",
                            obj.toString(),
                            CONTENT_TYPE,
                            getCommonHeaders());
                    // Only a 200 reply is parsed. getBoolean throws when "success" is missing; the
                    // catch below handles that, and bSuccess stays false.
                    if (resp.respCode == 200) {
                        bSuccess = new JSONObject(resp.respBody).getBoolean("success");
                        Log.d("UpdatedFCMTokenTask", "END success = " + bSuccess);
                    }
                } catch (Exception je) {
                    // Any exception during the request or parse is only logged, leaving bSuccess
                    // false so that the retry check can fire.
                    Log.e(TAG, "sendToken timeout or json parse error", je);
                }
            }
            // Sets the BasicJobTask result, which UploadRunnable reads after run returns.
            success = bSuccess;

            // Retries only while tokenValidate() holds and the upload failed or there was no
            // network, and never for the logout upload, since the retry would send the real token.
            // The retry runs after 5 to 10 minutes (300000 to 600000 ms) and reuses JOB_ID, so it
            // replaces any pending run.
            if (!onLogout && tokenValidate() && (!isNetworkAvailable || !bSuccess)) {
                Log.d(TAG, "re-schedule 5-10 min");
                JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(mContext, SyncJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(5 * 60 * 1000)
                        .setOverrideDeadline(10 * 60 * 1000)
                        .setPersisted(true)
                        .build();

                jobScheduler.schedule(jobInfo);

            }
        }
        Log.d(TAG, "END");
    }
}
