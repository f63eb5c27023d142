/*
 * Uploads the Report saved under SharedPrefHelper.KEY_REPORT to the log report service, run as
 * JobScheduler job 10 through SyncJobService. uploadLogReport schedules the job 1 to 10 seconds
 * out and stores the hasLog flag in the job extras. The JobParameters constructor reads the flag
 * back, and handleJob then sends either a multipart POST with a zipped log file or a plain JSON
 * POST. When the network is missing or the server does not report success, and tokenValidate()
 * passes, the job is rescheduled 5 to 10 minutes later with the same flag.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import com.galdador.android.liquidlife.ble.Report;
import com.galdador.android.liquidlife.util.Config;
import com.galdador.android.liquidlife.util.RequestHelper;
import com.galdador.android.liquidlife.util.SharedPrefHelper;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadLogReportTask extends BasicJobTask {
    public static final int JOB_ID = 10;
    /**
     * The flag is stored as the int 1 or 0 under this key. Any other value, including an absent
     * key that getInt reads as 0, means no log file.
     */
    private static final String KEY_HAS_LOG = "HAS_LOG";

    public UploadLogReportTask(Context context) {
        super(context);
        // Without job parameters there is no extras bundle to read, so the flag defaults to false.
        mHasLog = false;
    }

    private boolean mHasLog;

    public static JobInfo getJobConfig(Context context, boolean hasLog) {
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putInt(KEY_HAS_LOG, hasLog ? 1 : 0);
        return new JobInfo.Builder(JOB_ID,
                new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1 * 1000)
                .setOverrideDeadline(10 * 1000)
                .setExtras(persistableBundle)
                .setPersisted(true)
                .build();
    }

    public static void uploadLogReport(Context context, boolean hasLog) {
        getPendingJob(context);
        JobInfo jobInfo = getJobConfig(context, hasLog);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is scheduled whether or not one is pending. A pending job with id 10 is
        // replaced, so the latest hasLog value wins.
        jobScheduler.schedule(jobInfo);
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

    public UploadLogReportTask(Context context, JobParameters jobParams, Callback callback) {
        super(context, jobParams, callback);
        PersistableBundle b = jobParams.getExtras();
        // The extras hold the bundle written by getJobConfig or by the retry in handleJob, so a
        // job scheduled with hasLog true reads 1 here.
        mHasLog = b.getInt(KEY_HAS_LOG) == 1;
    }

    @Override
    protected void handleJob() throws InterruptedIOException {
        Log.d(TAG, "START");
        Report report = SharedPrefHelper.getObj(mContext, SharedPrefHelper.KEY_REPORT, Report.class);
        Log.d(TAG, "START report = " + (report != null ? report.toJsonString() : null) + ",mHasLog = " + mHasLog);
        // With no saved report the job does nothing and schedules no retry.
        if (report != null) {
            boolean success = false;
            boolean network = RequestHelper.isNetworkAvailable(mContext);
            if (network) {
                try {
                    if (mHasLog) {
                        // In the file branch every field goes as a string form parameter, so the
                        // int type is turned into text with String.valueOf. The JSON branch below
                        // keeps it numeric.
                        Map<String, String> param = new HashMap<>();
                        param.put("type", String.valueOf(report.type));
                        param.put("content", report.content);
                        param.put("os", report.osVersion);
                        param.put("model", report.model);
                        param.put("sn", report.snNumber);
                        param.put("fw", report.fwVersion);
                        param.put("sw", report.appVersion);
                        // The zip is looked up under the app's files directory, and its absolute
                        // path is handed to getUploadResponse along with the parameters.
                        File file = new File(mContext.getFilesDir(), "LiquidLifeLog//filelogreport.zip");
                        String path = file.getAbsolutePath();
                        Log.d(UploadLogReportTask.class.getSimpleName(), "START path = " + path);
                        RequestHelper.RespModel resp = RequestHelper.getUploadResponse(TAG
                                , Config.getWebServiceURL(mContext, Config.WEBSERVICE_LOG_REPORT)
                                , "POST", param, path, getCommonHeaders());
                        if (resp.respCode == HttpURLConnection.HTTP_OK) {
                            JSONObject jsonObject = new JSONObject(resp.respBody);
                            success = jsonObject.getBoolean("success");
                            Log.d(UploadLogReportTask.class.getSimpleName(), "END success = " + success);
                        }
                    } else {
                        JSONObject obj = new JSONObject();
                        obj.put("type", report.type);
                        obj.put("content", report.content);
                        obj.put("os", report.osVersion);
                        obj.put("model", report.model);
                        obj.put("sn", report.snNumber);
                        obj.put("fw", report.fwVersion);
                        obj.put("sw", report.appVersion);
                        Log.d(TAG, "START send to server obj = " + obj.toString());
                        RequestHelper.RespModel resp = RequestHelper.getResponse(TAG,
                                Config.getWebServiceURL(mContext, Config.WEBSERVICE_LOG_REPORT),
                                "POST", obj.toString(),
                                CONTENT_TYPE, getCommonHeaders());

                        if (resp.respCode == HttpURLConnection.HTTP_OK) {
                            JSONObject jsonObject = new JSONObject(resp.respBody);
                            success = jsonObject.getBoolean("success");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "sendToken timeout or json parse error", e);
                }
            }

            this.success = success;
            // A retry needs tokenValidate() to pass. Example: the network is up, HTTP 200 comes
            // back with success false and tokenValidate is true, so a new job 10 is scheduled for
            // 300000 to 600000 ms later.
            if (tokenValidate() && (!network || !success)) {
                Log.d(TAG, "re-schedule 5-10 min");
                JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                PersistableBundle extras = new PersistableBundle();
                // Writing the flag back keeps the retried run on the same branch, multipart or
                // JSON.
                extras.putInt(KEY_HAS_LOG, mHasLog ? 1 : 0);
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
        }

        Log.d(TAG, "END");
    }

}
