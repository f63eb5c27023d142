/*
 * Tests the two phone-side step and heart sources: the hardware step counter driven through
 * HealthManager, and Google Fit driven through HealthFitManager. Counter readings become live
 * events, and saving folds them into per-minute type 1 rows. A date-change broadcast resets the
 * day's baseline. Fit data points written to the history API come back as type 1 and type 16 rows,
 * and a sign-in failure is reported as onHealthFitFailed.
 */
package com.galdador.android.liquidlife.healthdata;

import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.galdador.android.liquidlife.AndroidHost;
import com.galdador.android.liquidlife.Js;
import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataUpdateRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The phone's step counter and Google Fit. */
@RunWith(RobolectricTestRunner.class)
public class HealthSourcesTest {
    /**
     * One test signs the Fit client out; resetting it here keeps the other tests signed in.
     */
    @After
    public void tearDown() {
        GoogleApiClient.setSignedIn(true);
    }

    /**
     * Reads every stored row of one type; the null arguments leave the list unfiltered.
     */
    private static List<CustomizeType.HealthDataStruct> rows(int type) {
        return BLEDBConstants.HealthData.getHealthDataList(AndroidHost.app(), type, null, null, null, null);
    }

    @Test
    public void stepCounterReadingsBecomeEventsAndAMinuteRow() throws Exception {
        SensorManager sensors = (SensorManager) AndroidHost.app().getSystemService(SensorManager.class);
        // The sensor and the step-counter feature are registered before Js.start so the service
        // finds a counter when it starts.
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        shadowOf(AndroidHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        Js js = Js.start();
        js.call("HealthManager", "saveHealthData");
        js.call("HealthManager", "startService");
        long start = SystemClock.elapsedRealtime();
        // Seconds and counter values: one minute of 40 steps, a lone sample, then 20 steps.
        long[][] samples = {{0, 1000}, {20, 1020}, {40, 1040}, {100, 1100}, {170, 1130}, {175, 1150}};
        // The assertions show that each minute's row counts only the rise between samples within
        // that minute: 1040 − 1000 = 40, 0 for the lone sample at 100 s, and 1150 − 1130 = 20 in
        // the third minute.
        for (long[] sample : samples) {
            step(sensors, counter, start + sample[0] * 1000L, sample[1]);
        }
        AndroidHost.run();
        // The third event carries the raw counter value at 40 s.
        assertEquals("1040", js.events("onHealthDataServiceChange").get(2).get("healthdata_value"));

        js.call("HealthManager", "saveHealthData");
        List<Integer> values = new java.util.ArrayList<>();
        for (CustomizeType.HealthDataStruct row : rows(1)) {
            values.add(row.toReactMap().getInt("value"));
        }
        assertEquals(List.of(40, 0, 20), values);

        // At midnight the counter so far is the new day's baseline.
        AndroidHost.app().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_DATE_CHANGED));
        AndroidHost.run();
        step(sensors, counter, SystemClock.elapsedRealtime(), 1160);
        AndroidHost.run();
        List<java.util.Map<String, Object>> events = js.events("onHealthDataServiceChange");
        assertEquals("10", events.get(events.size() - 1).get("healthdata_value"));
    }

    /**
     * Sensor timestamps are in elapsed-realtime nanoseconds, so milliseconds are multiplied by
     * 1,000,000.
     */
    private static void step(SensorManager sensors, Sensor counter, long elapsedMillis, long count) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{count})
                .setTimestamp(elapsedMillis * 1000000L).build());
    }

    @Test
    public void fitStepsAndHeartRateBecomeRows() throws Exception {
        Js js = Js.start();
        js.call("HealthFitManager", "startService", false);
        // Gives the Fit connection time to come up before data is written.
        AndroidHost.runFor(500);
        long now = System.currentTimeMillis();
        write(DataType.TYPE_STEP_COUNT_DELTA, Field.FIELD_STEPS, now - 300, 120);
        write(DataType.TYPE_HEART_RATE_BPM, Field.FIELD_BPM, now - 200, 66);
        // The real sleep keeps the points in the past relative to the clock. Idling the main
        // looper past a minute then runs any delayed read posted there.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // Heart rate goes to type 16 and steps to type 1. Both must appear before the values are
        // checked.
        AndroidHost.await("fit rows", 10000, () -> !rows(1).isEmpty() && !rows(16).isEmpty());
        assertEquals(120, rows(1).get(0).toReactMap().getInt("value"));
        assertEquals(66, rows(16).get(0).toReactMap().getInt("value"));
    }

    @Test
    public void aFailedFitConnectionIsReported() throws Exception {
        GoogleApiClient.setSignedIn(false);
        Js js = Js.start();
        js.call("HealthFitManager", "startServiceWithNotify", false);
        AndroidHost.await("onHealthFitFailed", 10000, () -> js.count("onHealthFitFailed") == 1);
    }

    private static void write(DataType type, Field field, long time, int value) {
        DataSet set = DataSet.create(type);
        DataPoint point = set.createDataPoint().setTimeInterval(time, time + 500, TimeUnit.MILLISECONDS);
        // The heart rate field holds a float and the step delta an int, so the value setter has to
        // match the field's format.
        if (type == DataType.TYPE_HEART_RATE_BPM) {
            point.getValue(field).setFloat(value);
        } else {
            point.getValue(field).setInt(value);
        }
        set.add(point);
        Fitness.HistoryApi.updateData(null, new DataUpdateRequest.Builder().setDataSet(set)
                .setTimeInterval(time, time + 500, TimeUnit.MILLISECONDS).build());
    }
}
