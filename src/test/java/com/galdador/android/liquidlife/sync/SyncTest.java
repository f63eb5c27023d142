/*
 * Checks cloud sync through SyncManager against stub cloud and Gomore servers. Every test starts
 * logged in as user 42 with a token issued by the cloud stub. Uploads and downloads run as
 * scheduled jobs, so tests run the jobs and then poll the stub's per-user state. The tests cover
 * an expired token, the uploads run at logout, profile and device settings, paged record download,
 * goal, push token and log reports, and the staging host used in debug mode.
 */
package com.galdador.android.liquidlife.sync;

import com.facebook.react.bridge.WritableNativeMap;
import com.galdador.android.liquidlife.AndroidHost;
import com.galdador.android.liquidlife.Js;
import com.galdador.android.liquidlife.db.BLEDBConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubs.CloudServer;
import stubs.GomoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Cloud sync through SyncManager, against the cloud and Gomore replacements. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final int USER = 42;
    private static final int DAY = 1700006400;
    private CloudServer cloud;
    private GomoreServer gomore;
    private String token;
    private Js js;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        gomore = new GomoreServer();
        // Set before Js.start so the app's clients are built against the stub servers.
        System.setProperty("liquidlife.server", cloud.url());
        System.setProperty("gomore.server", gomore.url());
        js = Js.start();
        token = cloud.issueToken(USER);
        // The token must come from the cloud stub, or the server rejects later uploads as unknown.
        js.call("SyncManager", "loginNative", USER, token, Js.profile());
    }

    @After
    public void tearDown() throws Exception {
        AndroidHost.stopJobs();
        cloud.stop();
        gomore.stop();
    }

    /**
     * Saves one type 1 row per minute from DAY, with values 10, 11, 12 and so on.
     */
    private void saveRows(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            js.call("BleManager", "saveHealthData", DAY + i * 60, 1, 10 + i);
        }
    }

    /**
     * Counts type 1 rows matched with 0 in the fifth argument. After a full upload the count falls
     * to 0; after a rejected upload the saved row is still counted.
     */
    private int unsentRows() {
        return BLEDBConstants.HealthData.getHealthDataList(AndroidHost.app(), 1, null, null, 0, null).size();
    }

    @Test
    public void anUnknownTokenExpiresTheSession() throws Exception {
        // The token is revoked on the server only; the app learns of it from the upload job's
        // response.
        cloud.expireToken(token);
        saveRows(1);
        js.call("SyncManager", "testStartSyncJob", "UploadRecord");
        AndroidHost.runJobs();
        AndroidHost.await("onTokenExpired", 10000, () -> js.count("onTokenExpired") == 1);
        Js.Result expired = new Js.Result();
        js.call("SyncManager", "isTokenExpire", expired);
        assertEquals(true, expired.value);
        // The rejected upload leaves the row counted as unsent.
        assertEquals(1, unsentRows());
    }

    @Test
    public void logoutRunsTheSevenUploads() throws Exception {
        saveRows(2);
        js.call("SyncManager", "onLogout");
        AndroidHost.await("onJobFinishedWhenLogout", 20000, () -> !js.events("onJobFinishedWhenLogout").isEmpty());
        Map<String, Object> event = js.events("onJobFinishedWhenLogout").get(0);
        assertEquals(false, event.get("isExpired"));
        assertEquals(2, cloud.user(USER).records.size());
        // Logout uploads both saved rows and reports the band as no longer paired.
        assertEquals(false, cloud.user(USER).current.getBoolean("isPaired"));
    }

    @Test
    public void aFailedLogoutDoesNotRetryThePushToken() throws Exception {
        android.app.job.JobScheduler jobs = (android.app.job.JobScheduler) AndroidHost.app().getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        // Clearing pending jobs and removing the network makes every logout upload fail, so any
        // retry scheduled for the push token job would appear as pending.
        jobs.cancelAll();
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) AndroidHost.app()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        js.call("SyncManager", "onLogout");
        AndroidHost.await("onJobFinishedWhenLogout", 20000, () -> !js.events("onJobFinishedWhenLogout").isEmpty());
        assertEquals(null, jobs.getPendingJob(UpdatedFCMTokenTask.JOB_ID));
    }

    @Test
    public void profileIsUpdatedOnTheServer() throws Exception {
        WritableNativeMap changed = Js.profile();
        changed.putString("userName", "Anna");
        js.call("SyncManager", "updateProfile", changed, true);
        // Called directly so the Gomore user id step has run before the profile jobs are executed.
        EditProfileTask.updateGomoreUserId(AndroidHost.app());
        AndroidHost.runJobs();
        AndroidHost.await("onProfileUpdated", 10000, () -> !js.events("onProfileUpdated").isEmpty());
        assertEquals(true, js.events("onProfileUpdated").get(0).get("success"));
        assertEquals("Anna", cloud.user(USER).profile.getString("userName"));
    }

    @Test
    public void deviceSettingsAreUploaded() throws Exception {
        js.call("SyncManager", "handleDeviceSettingsFromOldVersion", 3, "Asia/Taipei", 2, 1);
        // Jobs are run on each poll until the settings reach the server.
        AndroidHost.await("device settings", 10000, () -> {
            AndroidHost.runJobs();
            return cloud.user(USER).deviceSettings != null;
        });
        assertEquals("Asia/Taipei", cloud.user(USER).deviceSettings.getString("timezoneId"));
    }

    @Test
    public void uploadedRowsComeBackPageByPage() throws Exception {
        // Twenty rows more than one page, so the download has to fetch more than one page to
        // restore them all.
        saveRows(CloudServer.PAGE_SIZE + 20);
        js.call("SyncManager", "startScheduleJob");
        AndroidHost.runJobs();
        AndroidHost.await("upload", 20000, () -> unsentRows() == 0);
        assertEquals(CloudServer.PAGE_SIZE + 20, cloud.user(USER).records.size());

        // Emptying the local table means every row counted afterwards must have come from the
        // server.
        AndroidHost.app().getContentResolver().delete(BLEDBConstants.HealthData.CONTENT_URI, null, null);
        js.call("SyncManager", "fetchHealthDataFromServer", DAY - 10, DAY + 86400, 0, 1, false);
        AndroidHost.runJobs();
        AndroidHost.await("onDownloadRecordCompleted", 20000, () -> !js.events("onDownloadRecordCompleted").isEmpty());
        assertEquals(true, js.events("onDownloadRecordCompleted").get(0).get("success"));
        assertEquals(CloudServer.PAGE_SIZE + 20,
                BLEDBConstants.HealthData.getHealthDataList(AndroidHost.app(), 1, null, null, null, null).size());
    }

    @Test
    public void goalPushTokenAndLogReachTheServer() throws Exception {
        // The steps goal is passed as the string "9000" and reaches the server as the integer
        // 9000.
        js.call("MessageListenerModule", "setStepsGoal", "9000", new Js.Result(), new Js.Result());
        js.call("MessageListenerModule", "setWaterGoal", 2000);
        js.call("SyncManager", "updateGoal");
        js.call("SyncManager", "uploadFCMToken");
        WritableNativeMap report = new WritableNativeMap();
        report.putInt("type", 2);
        report.putString("content", "band lost");
        // The device detail fields are filled with placeholder strings so the report includes
        // them.
        for (String key : new String[]{"osVersion", "model", "snNumber", "fwVersion", "appVersion"}) {
            report.putString(key, "1");
        }
        js.call("SyncManager", "uploadLogReport", report);
        AndroidHost.runJobs();
        CloudServer.User user = cloud.user(USER);
        // The three uploads may finish in any order, so the test waits until all three are present
        // on the user record.
        AndroidHost.await("goal, token and log", 10000, () -> user.goal != null && user.pushToken != null && !user.logs.isEmpty());
        assertEquals(9000, user.goal.getInt("steps"));
        assertEquals("android", user.pushToken.getString("device"));
        assertEquals("band lost", user.logs.get(0).getString("content"));
    }

    @Test
    public void debugModeUsesTheStagingHost() throws Exception {
        CloudServer staging = new CloudServer();
        try {
            // The debug host property is set before the second login, so switching to debug sends
            // uploads to the staging stub while the main cloud stub receives no records.
            System.setProperty("liquidlife.server.debug", staging.url());
            String stagingToken = staging.issueToken(USER);
            js.call("SyncManager", "loginNative", USER, stagingToken, Js.profile());
            js.call("SyncManager", "setDebug", true);
            saveRows(1);
            js.call("SyncManager", "testStartSyncJob", "UploadRecord");
            AndroidHost.runJobs();
            AndroidHost.await("staging upload", 10000, () -> staging.user(USER).records.size() == 1);
            assertTrue(cloud.user(USER).records.isEmpty());
        } finally {
            staging.stop();
            // Clearing the property keeps later tests on the main host.
            System.clearProperty("liquidlife.server.debug");
        }
    }
}
