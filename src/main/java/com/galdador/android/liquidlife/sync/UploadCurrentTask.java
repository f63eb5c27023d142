/*
 * Uploads the current health snapshot to the server as a JSON PUT. It adds today's step total and
 * whether a band is paired. The body starts from HealthCurrentData's JSON. A reply with "success"
 * true marks the task successful; any other 200 reply is passed to the token-expiry check. With no
 * network, nothing is sent.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.db.SPDbTool;
import com.galdador.android.liquidlife.util.Config;
import com.galdador.android.liquidlife.util.RequestHelper;

import java.io.InterruptedIOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadCurrentTask extends BasicJobTask {
    private final static int TIME_PERIODIC = 900000;   // milliseconds, at least 15 minutes
    public static final int JOB_ID = 2;
    /**
     * Stays false for the job-service constructor; only the logout path sets it to true.
     */
    private boolean onLogout = false;

    public UploadCurrentTask(Context context, JobParameters param, Callback callback) {
        super(context, param, callback);
    }

    public UploadCurrentTask(Context context, boolean onLogout) {
        super(context);
        this.onLogout = onLogout;
    }

    public static JobInfo getJobConfig(Context context) {
        // Repeats every 15 minutes whenever any network is available, and the job is kept across
        // reboots.
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncJobService.class))
                .setPeriodic(TIME_PERIODIC)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();

        return jobInfo;
    }


    @Override
    protected void handleJob() throws InterruptedIOException {
        Log.d(TAG, "START");
        if (RequestHelper.isNetworkAvailable(mContext)) {
            try {
                JSONObject obj = CustomizeType.HealthCurrentData.current(mContext).toJson();

                // Calculate the today's total step from BLEDBConstants
                long now = System.currentTimeMillis();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(now);
                // Sets the calendar to local midnight at the start of today.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                // Both bounds are epoch seconds. The end is the next local midnight, so the span
                // is usually 86400 s, but 82800 or 90000 s on a daylight-saving change day.
                long startOfDay = cal.getTimeInMillis() / 1000;
                cal.add(Calendar.DAY_OF_MONTH, 1);
                long endOfDay = cal.getTimeInMillis() / 1000;

                // Sums type 1 values over today's range. The remaining arguments follow
                // HealthData.getSingleValue's contract.
                int stepFromBatch = BLEDBConstants.HealthData.getSingleValue(mContext,
                        1, startOfDay, endOfDay, "SUM", 0, null);
                obj.put("steps", stepFromBatch);


                // Counts as paired when a non-empty BLE address is stored.
                boolean isPaired = !TextUtils.isEmpty(SPDbTool.BLEAddressSP.getBLEAddressSP(mContext));
                // The logout run always reports false, whatever is stored.
                obj.put("isPaired", onLogout ? false : isPaired);

                RequestHelper.RespModel resp = RequestHelper.getResponse(
                        TAG,
                        Config.getWebServiceURL(mContext, Config.WEBSERVICE_CURRENT),
                        "PUT",
                        obj.toString(),
                        CONTENT_TYPE,
                        getCommonHeaders());

                // A reply other than 200 leaves success false and skips the token check.
                if (resp.respCode == 200) {
                    JSONObject objResp = new JSONObject(resp.respBody);
                    // optBoolean treats a missing "success" field as false.
                    if (objResp.optBoolean("success", false)) {
                        Log.d(TAG, "update success");
                        success = true;
                    } else {

                        // Reached only for a 200 reply whose "success" is false or missing.
                        checkIsTokenExpireByResponse(objResp);
                    }
                }
            } catch (JSONException je) {
                Log.e(TAG, "parse json error", je);
            }
        } else {
            Log.d(TAG, "Network is unconnected!! Skip.");
        }

        Log.d(TAG, "END");
    }
}
