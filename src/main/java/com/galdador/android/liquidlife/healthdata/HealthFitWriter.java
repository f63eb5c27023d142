/*
 * Writes step counts, a walking activity segment and heart-rate readings into the Google Fit
 * history through one GoogleApiClient kept in static fields. Because those fields are static,
 * every instance shares the client, package name and connection flag, and the newest constructor
 * call replaces them. The constructor builds the client with the history API and write scopes and
 * starts connecting, and the callbacks flip the connected flag. Each update method checks that
 * flag first; when the client is not ready, it only triggers a reconnect and drops the value. Step
 * updates run on a new thread under a static lock, read today's stored total and write only the
 * difference, while heart-rate updates write on the caller's thread.
 */
package com.galdador.android.liquidlife.healthdata;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HealthFitWriter {
    private static  final String TAG = HealthFitWriter.class.getSimpleName();
    private static String packageName;
    private static GoogleApiClient mClient = null;
    /**
     * Set true by onConnected, and false by a failed connection or by the update methods when the
     * client still reports connecting; a suspension leaves it unchanged.
     */
    private static boolean connected = false;
    /**
     * Static, so step threads from every instance run their read-compare-write sequence one at a
     * time and do not compute differences against the same stored total concurrently.
     */
    private static Lock stepLock = new ReentrantLock();

    public HealthFitWriter(Context context) {
        // Written through this, but the fields are static, so constructing another writer resets
        // the flag and replaces the package name for all instances.
        this.connected = false;
        this.packageName = context.getPackageName();

        mClient = new GoogleApiClient.Builder(context)
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        connected = true;
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.d(TAG, "onConnectionSuspended");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        connected = false;
                    }
                })
                .build();

        // connect returns at once and the flag stays false until onConnected fires, so updates
        // made before then only retry the connection.
        mClient.connect();
    }

    /**
     * The argument is compared with the steps already stored since local midnight, so it acts as
     * the day's running count rather than a delta, and only the part above the stored total is
     * written. Neither early branch records the value; they only restart the connection.
     */
    public void updateUserStepCount(Integer stepCountDelta) {
        if (!connected) {
            mClient.connect();
            return;
        } else if (mClient.isConnecting()) {
            connected = false;
            mClient.connect();
        } else {
            // Runs the whole read-compare-write sequence on its own thread because every Fit call
            // below blocks with await for up to a minute.
            class StepThread implements Runnable {
                private Integer stepCount;
                private Date now;
                /**
                 * Start of the interval that gets written: run first sets it to one minute before
                 * now as the read end, then store moves it to the start of whichever window was
                 * accepted, and the walking segment starts there too.
                 */
                private long lastTime;
                StepThread(Integer step) {stepCount = step;}

                /**
                 * Writes stepCount as one raw step-count data point from begin to end. It returns
                 * false only when DataSet.add rejects the point; the updateData status is awaited
                 * but not examined.
                 */
                private boolean send(long begin, long end) {
                    //step data point
                    DataSource stepDs = new DataSource.Builder()
                            .setAppPackageName(packageName)
                            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                            .setStreamName("step count")
                            .setType(DataSource.TYPE_RAW)
                            .build();
                    DataSet stepDataSet = DataSet.create(stepDs);
                    DataPoint stepDp = stepDataSet.createDataPoint()
                            .setTimeInterval(begin, end, TimeUnit.MILLISECONDS);
                    stepDp.getValue(Field.FIELD_STEPS).setInt(stepCount);
                    try {
                        stepDataSet.add(stepDp);
                    }
                    catch (Exception e) {
                        return false;
                    }

                    DataUpdateRequest stepUpdateRequest = new DataUpdateRequest.Builder()
                            .setDataSet(stepDataSet)
                            .setTimeInterval(begin, end, TimeUnit.MILLISECONDS)
                            .build();
                    Fitness.HistoryApi.updateData(mClient, stepUpdateRequest)
                            .await(1, TimeUnit.MINUTES);
                    return true;
                }

                /**
                 * Builds a window that ends at now and starts the given number of minutes earlier,
                 * records its start in lastTime and sends it; e.g. now 10:30:00 with minutes 10
                 * gives 10:20:00 to 10:30:00.
                 */
                private boolean store(int minutes) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(now);
                    long end = cal.getTimeInMillis();

                    cal.setTime(now);
                    cal.add(Calendar.MINUTE, -minutes);
                    lastTime = cal.getTimeInMillis();
                    return send(lastTime, end);
                }

                public void run() {
                    // Each return path below releases this lock explicitly before leaving run.
                    stepLock.lock();

                    Calendar cal = Calendar.getInstance();
                    // now is captured once, so store and the activity segment end at the same
                    // instant as end here.
                    now = new Date();

                    cal.setTime(now);
                    long end = cal.getTimeInMillis();

                    cal.setTime(now);
                    cal.add(Calendar.MINUTE, -1);
                    lastTime = cal.getTimeInMillis();
                    // Truncating the same calendar to midnight makes begin the start of the local
                    // day, so at 14:05 the read covers 00:00 to 14:04.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    long begin = cal.getTimeInMillis();

                    DataSource stepDs = new DataSource.Builder()
                            .setAppPackageName(packageName)
                            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                            .setStreamName("step count")
                            .setType(DataSource.TYPE_RAW)
                            .build();

                    DataReadRequest readRequest = new DataReadRequest.Builder()
                            .aggregate(stepDs, DataType.AGGREGATE_STEP_COUNT_DELTA)
                            .bucketByTime(1, TimeUnit.DAYS)
                            .setTimeRange(begin, lastTime, TimeUnit.MILLISECONDS)
                            .build();

                    DataReadResult dataReadResult = Fitness.HistoryApi.readData(mClient, readRequest).await(1, TimeUnit.MINUTES);
                    Integer total = 0;

                    // When the read fails, nothing is written, because the difference cannot be
                    // computed.
                    if (!dataReadResult.getStatus().isSuccess()) {
                        stepLock.unlock();
                        return;
                    }
                    else {
                        // Sums FIELD_STEPS across the bucketed results, or across the plain data
                        // sets when no buckets came back; with neither, total stays 0 and the
                        // whole count is treated as new.
                        if (dataReadResult.getBuckets().size() > 0)
                        {
                            Log.e("History", "Number of buckets: " + dataReadResult.getBuckets().size());
                            for (Bucket bucket : dataReadResult.getBuckets())
                            {
                                List<DataSet> dataSets = bucket.getDataSets();
                                for (DataSet dataSet : dataSets)
                                {
                                    for (DataPoint dp : dataSet.getDataPoints())
                                    {
                                        Integer step = dp.getValue(Field.FIELD_STEPS).asInt();
                                        total += step;
                                    }
                                }
                            }
                        }
                        else if (dataReadResult.getDataSets().size() > 0)
                        {
                            Log.e("History", "Number of returned DataSets: " + dataReadResult.getDataSets().size());
                            for (DataSet dataSet : dataReadResult.getDataSets())
                            {
                                for (DataPoint dp : dataSet.getDataPoints())
                                {
                                    Integer step = dp.getValue(Field.FIELD_STEPS).asInt();
                                    total += step;
                                }
                            }
                        }

                        // Only a count above the stored total is written, and only as the
                        // difference: e.g. a stored 4000 and a stepCount of 4300 writes 300. Equal
                        // or lower counts write nothing.
                        if (total < stepCount) {
                            stepCount = stepCount - total;

                            // Tries windows of 1, 10, 30, 60 and 180 minutes ending now and stops
                            // at the first whose data point is accepted; if all five are rejected,
                            // the walking segment is not written either.
                            if (store(1)) {Log.d(TAG, "存STEP，單位為一分鐘");}
                            else if (store(10)) {Log.d(TAG, "存STEP，單位為十分鐘");}
                            else if (store(30)) {Log.d(TAG, "存STEP，單位為半小時");}
                            else if (store(60)) {Log.d(TAG, "存STEP，單位為一小時");}
                            else if (store(180)) {Log.d(TAG, "存STEP，單位為三小時");}
                            else {
                                Log.e(TAG, "存STEP，失敗");
                                stepLock.unlock();
                                return;
                            }

                            //activity: walking
                            DataSource activityDs = new DataSource.Builder()
                                    .setAppPackageName(packageName)
                                    .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                                    .setStreamName("activity segment")
                                    .setType(DataSource.TYPE_RAW)
                                    .build();

                            // Marks the same span as walking, from the start of the accepted step
                            // window to now.
                            DataSet activityDataSet = DataSet.create(activityDs);
                            DataPoint activityDp = activityDataSet.createDataPoint()
                                    .setTimeInterval(lastTime, end, TimeUnit.MILLISECONDS);
                            activityDp.getValue(Field.FIELD_ACTIVITY).setActivity("walking");
                            activityDataSet.add(activityDp);

                            DataUpdateRequest activityUpdateRequest = new DataUpdateRequest.Builder()
                                    .setDataSet(activityDataSet)
                                    .setTimeInterval(lastTime, end, TimeUnit.MILLISECONDS)
                                    .build();
                            Fitness.HistoryApi.updateData(mClient, activityUpdateRequest)
                                    .await(1, TimeUnit.MINUTES);
                            stepLock.unlock();
                        }
                        else /*檢查到device的step已經寫到health*/{
                            stepLock.unlock();

                        }
                    }
                }
            }

            // Starts one new thread per call; the static lock, not the thread, orders concurrent
            // updates.
            Runnable r = new StepThread(stepCountDelta);
            new Thread(r).start();
        }
    }

    /**
     * Unlike steps, this writes on the calling thread and can block it for up to a minute on
     * await. The same connection checks drop the reading when the client is not ready.
     */
    public void updateHeartRate(int bpm) {
        if (!connected) {
            mClient.connect();
            return;
        } else if (mClient.isConnecting()) {
            connected = false;
            mClient.connect();
        } else {
            DataSource heartDs = new DataSource.Builder()
                    .setAppPackageName(packageName)
                    .setDataType(DataType.TYPE_HEART_RATE_BPM)
                    .setStreamName("heart rate")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            Calendar cal = Calendar.getInstance();
            Date now = new Date();

            // cal came from getInstance just above, so end is effectively the current time; begin
            // is then set to one second before now.
            long end = cal.getTimeInMillis();

            cal.setTime(now);
            cal.add(Calendar.SECOND, -1);
            long begin = cal.getTimeInMillis();

            DataSet heartDataSet = DataSet.create(heartDs);
            DataPoint heartRatePoint = heartDataSet.createDataPoint().setTimeInterval(begin, end, TimeUnit.MILLISECONDS);
            // The BPM field holds a float, so the integer reading is widened.
            heartRatePoint.getValue(Field.FIELD_BPM).setFloat(bpm);
            heartDataSet.add(heartRatePoint);

            DataUpdateRequest heartUpdateRequest = new DataUpdateRequest.Builder()
                    .setDataSet(heartDataSet)
                    .setTimeInterval(begin, end, TimeUnit.MILLISECONDS)
                    .build();
            Status heartStatus = Fitness.HistoryApi.updateData(mClient, heartUpdateRequest)
                    .await(1, TimeUnit.MINUTES);
            // The resulting status is only logged and is not returned or retried.
            Log.d(TAG, heartStatus.toString());
        }
    }
}
