/*
 * Downloads health records from the records web service one page at a time and saves them to the
 * local health-data table. Each run reads its time window, paging cursor and retry flag from the
 * job extras. It follows the server's "next" cursor until that comes back empty, and keeps the
 * last cursor if a page fails. With the retry flag off, the result goes to React Native as an
 * event, and a full download leads on to a workout-list job for the last year. With it on, a
 * failed run schedules this job again from the saved cursor.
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

import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.util.Config;
import com.galdador.android.liquidlife.util.RequestHelper;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRecordTask extends BasicJobTask {
    public static final int JOB_ID = 3;

    private static final String EVENT_DOWNLOAD_RECORD = "onDownloadRecordCompleted";
    private static final String KEY_AFTER = "AFTER";
    private static final String KEY_TIME_START = "TIME_START";
    private static final String KEY_TIME_END = "TIME_END";
    private static final String KEY_RESCHEDULE = "RE_SCHEDULE";

    private int timeStart;
    private int timeEnd;
    private String after;
    /**
     * Kept in the extras as 1 or 0. A missing key reads as 1, so the retry job built in handleJob,
     * whose extras leave it out, still runs with retries on.
     */
    private boolean reSchedule;

    public DownloadRecordTask(Context context, JobParameters params, Callback callback) {
        super(context, params, callback);
        PersistableBundle extrasBundle = params.getExtras();
        this.timeStart = extrasBundle.getInt(KEY_TIME_START);
        this.timeEnd = extrasBundle.getInt(KEY_TIME_END);
        // getJobConfig puts no cursor in the extras, so a first run gets the empty default and
        // requests the first page.
        this.after = extrasBundle.getString(KEY_AFTER, "");
        this.reSchedule = (extrasBundle.getInt(KEY_RESCHEDULE, 1) == 1);
    }

    /**
     * minLatency and interval are seconds, multiplied into milliseconds for the minimum delay and
     * the deadline. Scheduling under JOB_ID replaces any pending job with that ID, including a
     * pending retry.
     */
    public static JobInfo getJobConfig(Context context, int timeStart, int timeEnd, int minLatency, int interval, boolean reSchedule) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt(KEY_TIME_START, timeStart);
        bundle.putInt(KEY_TIME_END, timeEnd);
        bundle.putInt(KEY_RESCHEDULE, reSchedule?1:0);

        return new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(minLatency * 1000)
                .setOverrideDeadline(interval * 1000)
                .setExtras(bundle)
                .setPersisted(true)
                .build();
    }

    /**
     * success turns true only when a page parses and has no "next". A non-200 code, a false
     * "success" field or a JSON error breaks out with it still false. With no network nothing is
     * requested, and hasNetwork lets the event tell those two failures apart.
     */
    @Override
    protected void handleJob() throws InterruptedIOException {
        Log.d(TAG, "START");

        boolean success = false;
        boolean hasNetwork = RequestHelper.isNetworkAvailable(mContext);

        if (hasNetwork) {
            do {
                // Example: timeStart 100, timeEnd 200 and cursor "p2" give
                // ?timeEnd=200&timeStart=100&after=p2; the after part is dropped while the cursor
                // is empty.
                String url = Config.getWebServiceURL(mContext, Config.WEBSERVICE_RECORDS) + "?timeEnd=" + timeEnd +
                        "&timeStart=" + timeStart + (TextUtils.isEmpty(after) ? "" : ("&after=" + after));
                RequestHelper.RespModel resp = RequestHelper.getResponse(TAG, url, "GET", null, CONTENT_TYPE, getCommonHeaders());
                if (resp.respCode == 200) {
                    try {
                        JSONObject json = new JSONObject(resp.respBody);
                        if (json.getBoolean("success")) {
                            ArrayList<CustomizeType.HealthDataStruct> healthdataList = new ArrayList<>();
                            JSONArray arr = json.getJSONArray("datas");
                            for (int n = 0; n < arr.length(); n++) {
                                JSONObject element = arr.getJSONObject(n);
                                //a status of -1 from the server is stored as 0
                                int status = element.getInt("status");
                                if(status ==-1) status=0;
                                healthdataList.add(new CustomizeType.HealthDataStruct(
                                        element.getLong("epochtime"),
                                        element.getInt("type"),
                                        element.getInt("value"),
                                        1,
                                        status));
                            }
                            Log.d(TAG, "insert health data size: " + healthdataList.size());
                            if (healthdataList.size() != 0) {
                                BLEDBConstants.HealthData.saveHealthDataFromCP(mContext, healthdataList);
                            }

                            // The cursor is stored before the next request. If page one returns
                            // next "abc" and page two then fails, the loop ends with after "abc",
                            // and a retry asks for that page again.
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
                    Log.d(TAG, "Server response error when downloadHealthData");
                    break;
                }
            } while (!TextUtils.isEmpty(after));
        }

        // The workout-list job is scheduled only after a full download and only when an active
        // React context receives the event; without one, nothing is sent or scheduled.
        if (!reSchedule) {
            //Notify RN download health data completed
            ReactContext rnContext =  ((MainApplication)mContext.getApplicationContext()).getReactContext();
            if (rnContext != null && rnContext.hasActiveCatalystInstance()) {
                WritableMap params = new WritableNativeMap();
                params.putBoolean("success", success);
                params.putBoolean("hasNetwork", hasNetwork);
                rnContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(EVENT_DOWNLOAD_RECORD, params);

                if (success) {
                    scheduleDownloadWorkout();
                }
            }
        } else {
            //re-schedule next action after 5~10 minute
            if (!success && tokenValidate()) {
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
            }
        }

        Log.d(TAG, "END");
    }

    /**
     * The window is the calendar year before now in epoch seconds, with latency 0 and interval 1,
     * which gives a 1000 ms deadline. Example: now at 1,700,000,000 s over a 365-day year gives
     * timeStart 1,668,464,000.
     */
    private void scheduleDownloadWorkout() {
        Log.d(TAG, "scheduleDownloadWorkout");
        Date now = new Date();
        int timeEnd = (int)(now.getTime()/1000);
        Calendar temp = Calendar.getInstance();
        temp.setTime(now);
        temp.add(Calendar.YEAR, -1);
        Date requestTime = temp.getTime();
        int timeStart = (int)(requestTime.getTime()/1000);
        JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(DownloadWorkoutListTask.getJobConfig(mContext, timeStart, timeEnd, 0, 1));
    }
}
