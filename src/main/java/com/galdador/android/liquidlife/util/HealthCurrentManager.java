/*
 * Debounces notices that new health data was stored, then rebuilds the "current" summary from the
 * database and broadcasts it. Each notifyHealthCurrentChanged call cancels pending work, merges
 * its flags into shared pending state, and posts a CurrentRunnable on a private HandlerThread
 * after DELAY. That runnable reads the day totals and latest values for its snapshot of flags. It
 * then clears those flags from the shared state under the manager lock, stores the result and
 * sends ACTION_BLE_HEALTHCURRENT_CHANGE. A single instance exists per process and keeps the
 * Context from the first getInstance call.
 */
package com.galdador.android.liquidlife.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.galdador.android.liquidlife.ble.BleConstants;
import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class HealthCurrentManager {
    private static final String TAG = HealthCurrentManager.class.getSimpleName();

    private static HealthCurrentManager _instance;
    /**
     * Each accepted notify restarts this wait. A burst of calls less than 1.5 s apart gives one
     * run, 1.5 s after the last call.
     */
    private static final int DELAY = 1500;  // ms
    private Context mContext;
    private Handler mHandler;
    private HandlerThread mThread;

    // Handle flags
    // step, calorie, activity time, distance, heart, stress, UV, water and weight
    private static int HANDLE_BATCH_FLAG = 0x133f;
    // app-side distance data
    private static ArrayList<Integer> HANDLE_BATCH_APP = new ArrayList<Integer>() {{
        add(-15);
    }};
    /**
     * This holds the union of the flags notified but not yet processed. Writes happen under the
     * manager lock, in notifyHealthCurrentChanged and in the synchronized block in run.
     */
    private volatile int handlingFlags = 0;
    /**
     * addAll appends on every call, so codes can repeat. removeAll in run drops every occurrence
     * of each code it handled.
     */
    private ArrayList<Integer> handlingApp = new ArrayList<>();

    /**
     * This constructor leaves mHandler null. getInstance only uses the Context constructor.
     */
    private HealthCurrentManager() {
        ;
    }

    /**
     * The thread must be started before getLooper, which waits until the thread's looper exists.
     * The Handler then runs every CurrentRunnable off the caller's thread.
     */
    private HealthCurrentManager(Context context) {
        this.mContext = context;
        this.mThread = new HandlerThread(HealthCurrentManager.class.getSimpleName());
        this.mThread.start();
        this.mHandler = new Handler(mThread.getLooper());
    }

    /**
     * synchronized so two threads cannot create two instances. Later callers get the first
     * instance, and their context is ignored.
     */
    public synchronized static HealthCurrentManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new HealthCurrentManager(context);
        }
        return _instance;
    }

    /**
     * Any overlap with the mask is enough. For example, 0x0001 & 0x133f = 1 is handled, while
     * 0x4000 & 0x133f = 0 is not.
     */
    private boolean isHandledBatch(int flags) {
        return (HANDLE_BATCH_FLAG & flags) != 0;
    }

    /**
     * Calling with no extra arguments passes an empty array, which gives false here, as null does.
     */
    private boolean isHandleBatchApp(Integer... app) {
        boolean handle = false;
        if (app == null || app.length == 0) {
            return handle;
        }

        for (Integer f : app) {
            if (HANDLE_BATCH_APP.contains(f)) {
                handle = true;
                break;
            }
        }

        return handle;
    }

    public synchronized void notifyHealthCurrentChanged(int flags, Integer... appFlags) {
        // A call that matches neither test returns before removeCallbacksAndMessages, so it does
        // not delay or cancel a pending run.
        if (!(isHandledBatch(flags) || isHandleBatchApp(appFlags))) {
            return;
        }

        // remove pending handle
        mHandler.removeCallbacksAndMessages(null);

        // wait more data later
        handlingFlags |= flags;

        // After a flags match, app codes are kept even if they are not in HANDLE_BATCH_APP. run
        // only checks the cycling distance code.
        if (appFlags != null && appFlags.length != 0) {
            handlingApp.addAll(Arrays.asList(appFlags));
        }

        // The runnable gets a snapshot of handlingFlags and a copy of handlingApp, so calls made
        // while it runs do not change what it reads.
        CurrentRunnable runnable = new CurrentRunnable(handlingFlags, new ArrayList<>(handlingApp));
        // The earlier pending runnable was removed, so only this one, holding the full merged
        // snapshot, will run.
        mHandler.postDelayed(runnable, DELAY);
    }

    /**
     * Runs on mThread. It works only from the flags and codes captured when it was posted.
     */
    private class CurrentRunnable implements Runnable {

        private int flags = 0;
        private List<Integer> flagsApp = new ArrayList<>();

        public CurrentRunnable(int flags, List<Integer> flagsApp) {
            this.flags = flags;
            this.flagsApp = flagsApp;
        }

        private boolean hasFlag(int flag) {
            return (this.flags & flag) != 0;
        }

        // get assign time day range [from, to]
        private void getDayRange(long time, Long[] range) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            range[0] = c.getTimeInMillis() / 1000;
            c.add(Calendar.DAY_OF_MONTH, 1);
            range[1] = c.getTimeInMillis() / 1000;
        }

        @Override
        public void run() {
            Log.d(TAG, "START handle health current notify flags: " + this.flags + ((this.flagsApp != null) ? ", flagsApp: " + this.flagsApp : ""));

            // The day is taken when the runnable runs, not when the notify came in.
            Long[] range = new Long[2];
            getDayRange(System.currentTimeMillis(), range);

            HashMap<String, Integer> data = new HashMap<>();

            // Steps, calorie, activity time, distance and water are SUM totals over today's range.
            if (hasFlag(BleConstants.BATCH_DATA_FLAG_STEP)) {
                data.put("steps", BLEDBConstants.HealthData.getSingleValue(mContext, BleConstants.BATCH_DATA_FLAG_STEP, range[0], range[1], "SUM", 0, null));
            }
            if (hasFlag(BleConstants.BATCH_DATA_FLAG_CALORIE)) {
                data.put("calorie", BLEDBConstants.HealthData.getSingleValue(mContext, BleConstants.BATCH_DATA_FLAG_CALORIE, range[0], range[1], "SUM", 0, null));
            }
            if (hasFlag(BleConstants.BATCH_DATA_TYPE_ACTIVITY)) {
                data.put("activityTime", BLEDBConstants.HealthData.getSingleValue(mContext, BleConstants.BATCH_DATA_TYPE_ACTIVITY, range[0], range[1], "SUM", 0, null));
            }
            if (hasFlag(BleConstants.BATCH_DATA_TYPE_DISTANCE)) {
                data.put("distance", BLEDBConstants.HealthData.getSingleValue(mContext, BleConstants.BATCH_DATA_TYPE_DISTANCE, range[0], range[1], "SUM", 0, null));
            }
            if (hasFlag(BleConstants.BATCH_DATA_FLAG_WATER)) {
                data.put("water", BLEDBConstants.HealthData.getSingleValue(mContext, BleConstants.BATCH_DATA_FLAG_WATER, range[0], range[1], "SUM", 0, null));
            }
            if (hasFlag(BleConstants.BATCH_DATA_FLAG_WEIGHT)) {
                // The start bound is null, so this takes the newest weight up to the end of today,
                // from any earlier day too. With no record, both weight keys are left out of the
                // map.
                List<CustomizeType.HealthDataStruct> weight = BLEDBConstants.HealthData.getHealthDataList(mContext, BleConstants.BATCH_DATA_FLAG_WEIGHT, null, range[1], null, 1, "epochtime DESC");
                if (weight.size() != 0) {
                    data.put("weight", weight.get(0).getValue());
                    data.put("weightUpdateTime", (int) weight.get(0).getEpochTime());
                }
            }
            if (hasFlag(BleConstants.BATCH_DATA_FLAG_UV)) {
                List<CustomizeType.HealthDataStruct> uv = BLEDBConstants.HealthData.getHealthDataList(mContext, BleConstants.BATCH_DATA_FLAG_UV, range[0], range[1], null, 1, "epochtime DESC");
                // The defaults differ by key: uv becomes -1 when today has no reading, while heart
                // and stress become 0.
                data.put("uv", (uv.size() != 0) ? uv.get(0).getValue() : -1);
            }
            if (hasFlag(BleConstants.BATCH_DATA_FLAG_HEART_RATE)) {
                List<CustomizeType.HealthDataStruct> heart = BLEDBConstants.HealthData.getHealthDataList(mContext, BleConstants.BATCH_DATA_FLAG_HEART_RATE, range[0], range[1], null, 1, "epochtime DESC");
                data.put("heart", (heart.size() != 0) ? heart.get(0).getValue() : 0);
            }
            if (hasFlag(BleConstants.BATCH_DATA_FLAG_STRESS)) {
                List<CustomizeType.HealthDataStruct> stress = BLEDBConstants.HealthData.getHealthDataList(mContext, BleConstants.BATCH_DATA_FLAG_STRESS, range[0], range[1], null, 1, "epochtime DESC");
                data.put("stress", (stress.size() != 0) ? stress.get(0).getValue() : 0);
            }

            // This is the only app-side code checked. It adds the extra condition "status = 2" to
            // the SUM.
            if (flagsApp.contains(BleConstants.BATCH_DATA_TYPE_CYCLING_DISTANCE_FROM_DEVICE)) {
                data.put("distanceFromDevice", BLEDBConstants.HealthData.getSingleValue(mContext, BleConstants.BATCH_DATA_TYPE_CYCLING_DISTANCE_FROM_DEVICE, range[0], range[1], "SUM", 0, "status = 2"));
            }

            // remove done handle, wait more data later; under the lock that
            // notifyHealthCurrentChanged holds while it adds
            synchronized (HealthCurrentManager.this) {
                // A notify made during the queries above has already posted its own runnable with
                // its own snapshot. Clearing a shared bit here therefore loses no work.
                handlingFlags &= ~flags;
                handlingApp.removeAll(flagsApp);
            }

            Log.d(TAG, "Replace current data with: " + data);

            // Only keys whose flags were set this run are in data, and the stored result goes out
            // in the broadcast.
            CustomizeType.HealthCurrentData current = CustomizeType.HealthCurrentData.replaceData(mContext, data);
            Intent intent = new Intent(BleConstants.ACTION_BLE_HEALTHCURRENT_CHANGE);
            intent.putExtra(BleConstants.EXTRA_DATA_HEALTHDATA_CURRENT, current);
            mContext.sendBroadcast(intent);

            Log.d(TAG, "END handle health current notify");
        }

    }
}
