/*
 * Pushes the stored device settings to the server as a JSON PUT built from DeviceSettings.toJson,
 * run as JobScheduler job 11 through SyncJobService. scheduleJob queues the job only when no job
 * with that id is pending, using getJobConfig for a window that needs any network and is
 * persisted. handleJob runs later inside the job and, whenever success ends false, schedules the
 * same id again with the same 5 to 10 minute window, so a failing upload keeps retrying until the
 * server answers success.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import com.galdador.android.liquidlife.util.Config;
import com.galdador.android.liquidlife.util.RequestHelper;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public class UploadDeviceSettingTask extends BasicJobTask {
    public static final int JOB_ID = 11;

    public UploadDeviceSettingTask(Context context) {
        super(context);
    }

    public static JobInfo getJobConfig(Context context) {
        // 5 * 60 * 1000 = 300000 ms minimum delay and 10 * 60 * 1000 = 600000 ms deadline, so the
        // job runs between 5 and 10 minutes after scheduling.
        return new JobInfo.Builder(JOB_ID,
                new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(5 * 60 * 1000)
                .setOverrideDeadline(10 * 60 * 1000)
                .setPersisted(true)
                .build();
    }

    public UploadDeviceSettingTask(Context context, JobParameters jobParams, Callback callback) {
        super(context, jobParams, callback);
    }

    public static void scheduleJob(Context context) {
        // Checking for a pending job first keeps repeated calls from replacing it and pushing its
        // 5 minute delay back.
        JobInfo jobInfo = getPendingJob(context);
        if (jobInfo == null) {
            jobInfo = getJobConfig(context);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfo);
        }
    }

    private static JobInfo getPendingJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobInfoList = jobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo : jobInfoList) {
            if (jobInfo.getId() == JOB_ID) {
                return jobInfo;
            }
        }
        return null;
    }

    @Override
    protected void handleJob() throws InterruptedIOException {
        Log.d(TAG, "START");
        if (RequestHelper.isNetworkAvailable(mContext)) {
            DeviceSettings settings = DeviceSettings.get(mContext);
            try {
                RequestHelper.RespModel resp = RequestHelper.getResponse(TAG,
                        Config.getWebServiceURL(mContext, Config.WEBSERVICE_DEVICE_SETTINGS),
                        "PUT", settings.toJson().toString(),
                        CONTENT_TYPE, getCommonHeaders());

                // Only an HTTP 200 body is parsed; any other code, or an exception caught below,
                // leaves success untouched, and that value then decides the reschedule.
                if (resp.respCode == HttpURLConnection.HTTP_OK) {
                    JSONObject responseObj = new JSONObject(resp.respBody);
                    success = responseObj.getBoolean("success");
                    if (!success) {
                        // A reply with success false is handed to checkIsTokenExpireByResponse
                        // before the retry below is scheduled.
                        checkIsTokenExpireByResponse(responseObj);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "parse or network error: ", e);
            }
        }

        // A missing network also lands here, since success is not set in that case. Scheduling
        // with the same JOB_ID replaces any pending job of that id, so retries do not pile up.
        if (!success) {
            Log.d(TAG, "re-schedule 5-10 min");
            JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            PersistableBundle extras = new PersistableBundle();
            JobInfo newInfo = new JobInfo.Builder(JOB_ID,
                    new ComponentName(mContext, SyncJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(5 * 60 * 1000)
                    .setOverrideDeadline(10 * 60 * 1000)
                    .setExtras(extras)
                    .setPersisted(true)
                    .build();
            scheduler.schedule(newInfo);
        }

        Log.d(TAG, "END");
    }


}
