/*
 * Uploads the health data rows held in the local database to the records service as one JSON POST,
 * run as periodic JobScheduler job 1 every 15 minutes through SyncJobService. handleJob reads the
 * rows ordered by epochtime ascending and wraps their Gson form in a datas object. On a success
 * reply it passes the newest epoch time to HealthData.updateToSent.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.util.Config;
import com.galdador.android.liquidlife.util.RequestHelper;
import com.google.gson.Gson;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadRecordTask extends BasicJobTask {
    public static final int JOB_ID = 1;
    /**
     * 15 * 60 * 1000 = 900000 ms between periodic runs.
     */
    private static final int TIME_PERIODIC = 15 * 60 * 1000;

    public UploadRecordTask(Context context) {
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

    public UploadRecordTask(Context context, JobParameters jobParams, Callback callback) {
        super(context, jobParams, callback);
    }

    @Override
    protected void handleJob() throws InterruptedIOException {
        Log.d(TAG, "START");

        if (RequestHelper.isNetworkAvailable(mContext)) {
            ArrayList<CustomizeType.HealthDataStruct> healthdata
                    = BLEDBConstants.HealthData.getHealthDataList(mContext,
                    null, null, null, 0,
                    null, "epochtime asc");
            int size = healthdata.size();
            Log.d(TAG, "uploadHealthData size: " + size);
            if (size != 0) {
                try {
                    // The list is sorted ascending, so its last element carries the newest epoch
                    // time among the rows being sent.
                    long lastEpochtime = healthdata.get(healthdata.size() - 1).getEpochTime();

                    Gson gson = new Gson();
                    String jsonString = gson.toJson(healthdata);

                    // Gson turns the whole list into one array, giving a body shaped like
                    // {"datas":[...]} with every row in a single request.
                    RequestHelper.RespModel resp = RequestHelper.getResponse(TAG,
                            Config.getWebServiceURL(mContext, Config.WEBSERVICE_RECORDS),
                            "POST", "{\"datas\":" + jsonString + "}",
                            CONTENT_TYPE, getCommonHeaders());

                    if (resp.respCode == HttpURLConnection.HTTP_OK) {
                        JSONObject jsonObject = new JSONObject(resp.respBody);
                        if (jsonObject.getBoolean("success")) {
                            Log.d(TAG, "FINISH uploadHealthData size: " + size);
                            // updateToSent runs only after the server reports success. On any
                            // other outcome no row is marked.
                            BLEDBConstants.HealthData.updateToSent(mContext, lastEpochtime);
                            success = true;
                        } else {
                            checkIsTokenExpireByResponse(jsonObject);
                        }
                    } else {
                        Log.d(TAG, "Server response error when uploadHealthData");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "parse json error", e);
                }
            } else {
                // An empty list counts as success, since there is nothing to send.
                success = true;
            }
        } else {
            // Without a network, success is not written.
            Log.d(TAG, "Network is unconnected!! Skip.");
        }

        Log.d(TAG, "END");
    }


}
