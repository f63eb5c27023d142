package com.galdador.android.liquidlife.ble;

import com.galdador.android.liquidlife.AndroidHost;
import com.galdador.android.liquidlife.Js;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.Band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The band jobs through BleManager, with the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BandTest {
    /**
     * Created fresh for each test in setUp.
     */
    private Js js;
    private Band band;

    @Before
    public void setUp() {
        js = Js.start();
        // Created after the app is up, before any scan or pairing.
        band = new Band(AndroidHost.app());
    }

    /**
     * The pairdevice_state values of every onPairedDevice event, oldest first.
     */
    private List<Object> pairingStages() {
        List<Object> stages = new ArrayList<>();
        for (Map<String, Object> event : js.events("onPairedDevice")) {
            stages.add(event.get("pairdevice_state"));
        }
        return stages;
    }

    private void pair() throws Exception {
        Js.Result accepted = new Js.Result();
        // Same pairing arguments as Js.pairBand; the callback's 0 means the request was accepted,
        // and the outcome comes later as events.
        js.call("BleManager", "pairDevice", Band.ADDRESS, 19900501, 1, 170, 65, 0, 8000, 2000, 60, 5000,
                1, "Asia/Taipei", "Taipei", 1, 1, accepted);
        assertEquals(0, accepted.value);
        // Waits for an end stage: the last one being 0, or above 20 as in the refused-setup test's
        // 24; the values between, such as 11 to 15, are passed on the way.
        AndroidHost.await("pairing result", 20000, () -> {
            List<Object> stages = pairingStages();
            return !stages.isEmpty() && ((Integer) stages.get(stages.size() - 1) == 0 || (Integer) stages.get(stages.size() - 1) > 20);
        });
    }

    @Test
    public void scanFindsTheBand() throws Exception {
        js.call("BleManager", "startScan", 1, new Js.Result());
        // Exactly one onStopScan ends the wait; the first onLeScan must then be the band.
        AndroidHost.await("scan", 10000, () -> js.count("onStopScan") == 1);
        Map<String, Object> found = js.events("onLeScan").get(0);
        assertEquals(Band.NAME, found.get("name"));
        assertEquals(Band.ADDRESS, found.get("address"));
    }

    @Test
    public void pairingEndsInSuccessWithTheBandsInfo() throws Exception {
        pair();
        List<Object> stages = pairingStages();
        assertEquals(0, stages.get(stages.size() - 1));
        // All of 11 to 15 must have been seen on the way to 0, in any order.
        assertTrue(stages.containsAll(List.of(11, 12, 13, 14, 15)));
        // The device-info row is filled from the band's answers after pairing, so it is awaited
        // rather than read once.
        AndroidHost.await("device info", 10000, () ->
                BLEDBConstantsAccess.firmware().equals(Band.SYSTEM_INFO[5]));
    }

    /**
     * The latest onAppdataServiceChange event for that app id, or null if none came.
     */
    private Map<String, Object> lastAppData(int id) {
        Map<String, Object> found = null;
        for (Map<String, Object> event : js.events("onAppdataServiceChange")) {
            if (event.get("appdata_appID").equals(id)) {
                found = event;
            }
        }
        return found;
    }

    @Test
    public void bluetoothStateAndConnection() throws Exception {
        Js.Result enabled = new Js.Result();
        js.call("BleManager", "isBTEnable", enabled);
        // Bluetooth is on from Js.start, which this call reports as 0.
        assertEquals(0, enabled.value);
        Js.Result unpaired = new Js.Result();
        js.call("BleManager", "getConnectState", unpaired);
        // -1 before any pairing.
        assertEquals(-1, unpaired.value);
        pair();
        // Polls getConnectState until it reports 3, a value an onConnectionStateChange event must
        // also have carried.
        AndroidHost.await("services discovered", 10000, () -> {
            Js.Result state = new Js.Result();
            js.call("BleManager", "getConnectState", state);
            return Integer.valueOf(3).equals(state.value);
        });
        assertTrue(js.events("onConnectionStateChange").stream().anyMatch(e -> e.get("connected").equals(3)));
    }

    @Test
    public void forgetClearsThePairing() throws Exception {
        pair();
        Js.Result sent = new Js.Result();
        js.call("BleManager", "forgetDevice", sent);
        assertEquals(0, sent.value);
        AndroidHost.await("onForgetDevice", 15000, () -> js.count("onForgetDevice") == 1);
        assertTrue(band.written.contains("2b10:0630"));
        Js.Result state = new Js.Result();
        js.call("BleManager", "getConnectState", state);
        assertEquals(-1, state.value);
    }

    @Test
    public void aRefusedSetupUnpairs() throws Exception {
        // The band refuses before pairing starts, so pair() ends on a stage above 20, here 24.
        band.refuseSetup();
        pair();
        List<Object> stages = pairingStages();
        assertEquals(24, stages.get(stages.size() - 1));
    }

    @Test
    public void appDataIsSetAndReadBack() throws Exception {
        pair();
        js.call("BleManager", "setAppDataInfo", 9, 1);
        js.call("BleManager", "getAppDataInfo", 9);
        // The value 1 set above comes back as the text "1".
        AndroidHost.await("app data 9", 10000, () -> lastAppData(9) != null && "1".equals(lastAppData(9).get("appdata_value")));
    }

    @Test
    public void alarmsAreAddedAndRead() throws Exception {
        pair();
        // The read-back is recognised by the 1700000000 passed here.
        js.call("BleManager", "setAlarmInfo", 2, 0, 1700000000, 127, 1);
        AndroidHost.await("alarm added", 10000, () -> lastAppData(2) != null);
        js.call("BleManager", "getAlarmInfo", 0);
        AndroidHost.await("alarm read", 10000, () -> String.valueOf(lastAppData(2).get("appdata_value")).contains("1700000000"));
    }

    @Test
    public void worldClockNameComesBackFromTheBand() throws Exception {
        pair();
        // Counted first, so the wait below needs an event newer than the add.
        int before = js.count("onAppdataServiceChange");
        js.call("BleManager", "addWorldClock", "Europe/Zurich", "Zürich");
        AndroidHost.await("clock added", 10000, () -> js.count("onAppdataServiceChange") > before);
        // The add's answer carries the clock's index as JSON; that index is what the read-back
        // asks for.
        int index = new org.json.JSONObject((String) lastAppData(1).get("appdata_value")).getInt("index");
        js.call("BleManager", "getTimeZoneInfo", index);
        // The quoted name must come back whole, including its non-ASCII letter.
        AndroidHost.await("clock read", 10000, () -> String.valueOf(lastAppData(1).get("appdata_value")).contains("\"Zürich\""));
    }

    @Test
    public void liveRecordsReachJsAndTodaysCurrent() throws Exception {
        pair();
        // Live record of type 6 with one byte 72; JS must get health id 6 with the value as the
        // text "72".
        band.sendLive(6, new byte[]{72});
        AndroidHost.await("heart rate", 10000, () -> js.events("onHealthDataServiceChange").stream()
                .anyMatch(e -> e.get("healthdata_healthID").equals(6) && "72".equals(e.get("healthdata_value"))));
        byte[] pressure = new byte[8];
        System.arraycopy(Band.le(120, 4), 0, pressure, 0, 4);
        // Two four-byte values, 120 then 80, which today's current must report as "120/80".
        System.arraycopy(Band.le(80, 4), 0, pressure, 4, 4);
        band.sendLive(7, pressure);
        AndroidHost.await("blood pressure", 10000, () -> js.events("onHealthCurrentChange").stream()
                .anyMatch(e -> "120/80".equals(e.get("vhi"))));
    }

    @Test
    public void batchRecordsBecomeRows() throws Exception {
        pair();
        // Mask 0x1 | 0x10 = 0x11 has two bits set, and two rows are expected for the one
        // timestamp.
        band.sendBatch(1700000000, 0x1 | 0x10, 420, 65);
        AndroidHost.await("rows", 10000, () -> {
            Js.Result rows = new Js.Result();
            // The window 1699999999 to 1700000001 brackets the batch's timestamp by one second
            // each way; a new Result per poll keeps an old answer from being reused.
            js.call("BleManager", "getHealthDataList", -1, 1699999999, 1700000001, -1, new com.facebook.react.bridge.WritableNativeArray(), rows);
            return ((List<?>) rows.value).size() == 2;
        });
        Js.Result synced = new Js.Result();
        js.call("BleManager", "getHaloSyncTime", synced);
        // Receiving the batch must also have set a positive sync time.
        assertTrue((Integer) synced.value > 0);
    }

    @Test
    public void theBandsLogComesBack() throws Exception {
        pair();
        java.io.File saved = new java.io.File(AndroidHost.app().getFilesDir(), "LiquidLifeLog/leapware.txt");
        // The empty text must come back as empty too; only non-empty logs have their saved file
        // checked.
        for (String text : new String[]{"log line one, log line two", "log three", ""}) {
            band.setLog(text);
            Js.Result log = new Js.Result();
            js.call("BleManager", "testLogService", log);
            assertEquals(text, log.value);
            if (!text.isEmpty()) {
                // Checked for equal content, so each later log must replace the earlier one in the
                // file rather than add to it.
                AndroidHost.await("log saved", 10000, () -> saved.exists() && text.equals(
                        new String(java.nio.file.Files.readAllBytes(saved.toPath()), java.nio.charset.StandardCharsets.UTF_8)));
            }
        }
    }

    @Test
    public void findMyPhoneNotifies() throws Exception {
        pair();
        // Awaited through the notification with id 17000 that this band event must lead to.
        band.sendEvent(4101, (byte) 1);
        android.app.NotificationManager manager = (android.app.NotificationManager)
                AndroidHost.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        AndroidHost.await("find my phone", 10000, () ->
                org.robolectric.Shadows.shadowOf(manager).getNotification(17000) != null);

        // With the screen off, the notification is shown directly, and both its tap and
        // full-screen intents must open MainActivity.
        org.robolectric.Shadows.shadowOf((android.os.PowerManager) AndroidHost.app().getSystemService(android.content.Context.POWER_SERVICE)).setIsInteractive(false);
        com.galdador.android.message.NotificationUtils.showFindMyPhoneNotification(AndroidHost.app());
        android.app.Notification alert = org.robolectric.Shadows.shadowOf(manager).getNotification(17000);
        assertEquals(com.galdador.android.liquidlife.MainActivity.class.getName(), org.robolectric.Shadows.shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(com.galdador.android.liquidlife.MainActivity.class.getName(), org.robolectric.Shadows.shadowOf(alert.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(android.app.NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("FIND_MY_PHONE_NOTIFICATION_ID").getImportance());
    }

    @Test
    public void timeChangeIsResentToTheBand() throws Exception {
        pair();
        // Only frames written after the broadcast count, so the pairing's own writes cannot
        // satisfy the wait.
        int before = band.written.size();
        AndroidHost.app().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_TIME_CHANGED));
        AndroidHost.await("time frame", 10000, () ->
                band.written.subList(before, band.written.size()).stream().anyMatch(f -> f.startsWith("2b00:00")));
    }

    @Test
    public void aForgetStartedOnTheBandUnpairs() throws Exception {
        pair();
        // A band-side event that must end in onForgetDevice without any call from JS.
        band.sendEvent(4108, (byte) 1);
        AndroidHost.await("onForgetDevice", 10000, () -> js.count("onForgetDevice") == 1);
    }

    @Test
    public void theDailyAlarmResetsTodaysCurrent() throws Exception {
        // No pairing here; the count before the alarm is the baseline.
        int before = js.count("onHealthCurrentChange");
        // Fires every alarm due within the next 86,400,000 ms, one day.
        AndroidHost.fireAlarms(System.currentTimeMillis() + 86400000L);
        AndroidHost.await("date change", 10000, () -> js.count("onHealthCurrentChange") > before);
        Js.Result is24Hour = new Js.Result();
        js.call("BleManager", "is24Hour", is24Hour);
        assertEquals(false, is24Hour.value);
    }

    @Test
    public void aLogReportIsZippedAndUploaded() throws Exception {
        // Its own cloud stub; the finally block stops the sync jobs and the server even when an
        // assertion fails.
        stubs.CloudServer cloud = new stubs.CloudServer();
        try {
            System.setProperty("liquidlife.server", cloud.url());
            pair();
            // Logs user 42 in with an empty profile so the upload has a token.
            js.call("SyncManager", "loginNative", 42, cloud.issueToken(42), new com.facebook.react.bridge.WritableNativeMap());
            com.facebook.react.bridge.WritableNativeMap report = new com.facebook.react.bridge.WritableNativeMap();
            report.putInt("type", 1);
            report.putString("content", "band restarts");
            // Every device field of the report is set to "1".
            for (String key : new String[]{"osVersion", "model", "snNumber", "fwVersion", "appVersion"}) {
                report.putString(key, "1");
            }
            js.call("BleManager", "startLogReport", report, "report.txt");
            AndroidHost.await("log uploaded", 15000, () -> {
                // The upload runs as a scheduled job, so each poll runs the pending jobs again
                // until the cloud holds a log.
                AndroidHost.runJobs();
                return !cloud.user(42).logs.isEmpty();
            });
            org.json.JSONObject log = cloud.user(42).logs.get(0);
            assertEquals("band restarts", log.getString("content"));
            // The uploaded entry must report a non-empty file.
            assertTrue(log.getInt("fileSize") > 0);
        } finally {
            AndroidHost.stopJobs();
            cloud.stop();
        }
    }
}
