/*
 * Exercises workout recording, resting heart rate and the Gomore account through GomoreManager,
 * against stub cloud and Gomore servers. Setup points the app at both servers with system
 * properties and grants fine location. It then logs user 42 in with a profile whose user name is
 * later checked on the Gomore side. A run is recorded from simulated GPS fixes, saved to a folder,
 * uploaded by scheduled jobs and downloaded again after local data is cleared.
 */
package com.galdador.android.liquidlife.gomore;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.facebook.react.bridge.WritableNativeMap;
import com.galdador.android.liquidlife.AndroidHost;
import com.galdador.android.liquidlife.Js;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubs.CloudServer;
import stubs.GomoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Workouts, resting heart rate and the Gomore account, through GomoreManager. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {
    private static final int RUNNING = 0x100F;
    private CloudServer cloud;
    private GomoreServer gomore;
    private Js js;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        gomore = new GomoreServer();
        // These properties must be set before Js.start so the app picks up the stub servers'
        // addresses.
        System.setProperty("liquidlife.server", cloud.url());
        System.setProperty("gomore.server", gomore.url());
        // Granted before startup so the workout's location requests are allowed and the simulated
        // fixes below reach it.
        shadowOf(AndroidHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        js = Js.start();
        WritableNativeMap profile = Js.profile();
        profile.putString("userName", "安娜");
        js.call("SyncManager", "loginNative", 42, cloud.issueToken(42), profile);
    }

    @After
    public void tearDown() throws Exception {
        // Scheduled jobs are stopped before the servers go down, so no job is left calling a
        // stopped server.
        AndroidHost.stopJobs();
        cloud.stop();
        gomore.stop();
    }

    /**
     * Sends one GPS fix with a fixed longitude and 5 m accuracy. The fix is stamped with both
     * wall-clock and elapsed-realtime time so it counts as current.
     */
    private void moveTo(double latitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(121.5);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) AndroidHost.app().getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void aRunIsRecordedSavedAndUploaded() throws Exception {
        js.call("GomoreManager", "startWorkout", RUNNING);
        // Starting the same workout twice must still leave exactly one finished workout folder,
        // which the wait below checks.
        js.call("GomoreManager", "startWorkout", RUNNING);
        for (int i = 0; i < 4; i++) {
            // Four fixes 1.1 s apart at 2.5 m/s. The saved workout speed is 2.5 × 3.6 = 9.0 km/h.
            moveTo(25.0 + i * 0.0001, 2.5f);
            js.call("GomoreManager", "updateHR");
            AndroidHost.runFor(1100);
        }
        js.call("GomoreManager", "stopWorkout", RUNNING);
        File running = new File(AndroidHost.app().getFilesDir(), "Activity/running");
        // A workout counts as finished once its folder, whose name holds an underscore, contains
        // the zipped upload file. Exactly one such folder must exist.
        AndroidHost.await("workout folder", 20000, () -> {
            File[] done = running.listFiles(f -> f.getName().contains("_") && new File(f, "fileupload_eten.zip").exists());
            return done != null && done.length == 1;
        });
        File folder = running.listFiles(f -> f.getName().contains("_"))[0];
        JSONObject workout = new JSONObject(FileUtility.readFile(folder.getAbsolutePath(), "file_workout_upload"));
        assertEquals(9.0, workout.getDouble("speedKkmph"), 0.001);

        Js.Result status = new Js.Result();
        // Asks for workouts still open at the current time in seconds; the answer comes back on
        // the callback and holds one entry.
        js.call("GomoreManager", "checkRunningWorkoutStatus", (int) (System.currentTimeMillis() / 1000), status);
        AndroidHost.await("workout status", 10000, () -> status.value != null);
        assertEquals(1, ((List<?>) status.value).size());

        js.call("SyncManager", "startScheduleJob");
        // Jobs are run again on every poll, because the upload may need more than one job pass
        // before the server holds the workout.
        AndroidHost.await("workout uploaded", 20000, () -> {
            AndroidHost.runJobs();
            return cloud.user(42).workouts.size() == 1;
        });
        assertEquals("running", cloud.user(42).workouts.get(0).getString("type").toLowerCase());

        // A new phone: the workout list and its zip come back from the cloud.
        js.call("BleManager", "deleteWorkoutData");
        js.call("GomoreManager", "clearData");
        assertEquals(0, running.exists() ? running.listFiles().length : 0);
        int now = (int) (System.currentTimeMillis() / 1000);
        // The window from an hour ago to a minute ahead covers the run just recorded, so the
        // download recreates its folder and upload file.
        js.call("SyncManager", "fetchHealthDataFromServer", now - 3600, now + 60, 0, 1, false);
        AndroidHost.await("workout downloaded", 20000, () -> {
            AndroidHost.runJobs();
            File[] back = running.listFiles();
            return back != null && back.length == 1 && new File(back[0], "file_workout_upload").exists();
        });
    }

    @Test
    public void restingHeartRateComesFromTheSamples() throws Exception {
        stubs.Band band = js.pairBand();
        Js.Result none = new Js.Result();
        // Stopping before any measurement has started answers -2.
        js.call("GomoreManager", "stopRestingHR", none);
        AndroidHost.await("no measure", 10000, () -> none.value != null);
        assertEquals(-2, none.value);
        js.call("GomoreManager", "startRestingHR");
        for (int heartRate : new int[]{70, 81}) {
            int before = js.count("onHealthDataServiceChange");
            // Each heart rate sample waits for its live event and then 1.1 s, so the two samples
            // fall in separate time slots.
            band.sendLive(6, new byte[]{(byte) heartRate});
            AndroidHost.await("heart rate", 10000, () -> js.count("onHealthDataServiceChange") > before);
            AndroidHost.runFor(1100);
        }
        Js.Result result = new Js.Result();
        js.call("GomoreManager", "stopRestingHR", result);
        AndroidHost.await("resting heart rate", 20000, () -> result.value != null || result.error != null);
        // 76 matches the mean of 70 and 81, 75.5, rounded half up.
        assertEquals(76, result.value);
    }

    @Test
    public void accountStatusAndGpsCorrection() throws Exception {
        js.call("GomoreManager", "getStaminaLevel");
        AndroidHost.await("stamina status", 20000, () -> js.count("onSteminaLevelUpdated") > 0);
        Map<String, Object> status = js.events("onSteminaLevelUpdated").get(js.count("onSteminaLevelUpdated") - 1);
        assertEquals(true, status.get("isEnabled"));
        assertTrue(status.containsKey("expirationDate"));
        Js.Result gomoreId = new Js.Result();
        js.call("GomoreManager", "getGomoreProfile", gomoreId);
        // The Gomore id "1000" is the key under which the stub server stores this user. The stored
        // name is the one set in setUp.
        assertEquals("1000", gomoreId.value);
        assertEquals("安娜", gomore.users.get("1000").get("user_name"));
        js.call("GomoreManager", "getMode");
        assertEquals("debug", js.events("gomoreDebugEvent").get(0).get("type"));

        js.call("GomoreManager", "setGpsCorrectionNative", "gpsCycling", false);
        Js.Result correction = new Js.Result();
        js.call("GomoreManager", "getGpsCorrectionNative", correction);
        // The getter reports the saved setting as the second callback argument, so args[1] is read
        // rather than value.
        assertEquals(false, correction.args[1]);
    }
}
