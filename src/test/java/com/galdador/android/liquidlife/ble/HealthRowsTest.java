/*
 * Checks the local health store through the BleManager calls that JavaScript uses: saved rows,
 * filtered and sorted lists, single-value math, per-day chart buckets, device info and today's
 * live totals. The fixture seeds six rows, three of type 1 and three of type 16, spread over two
 * UTC days. Each test reads them back and asserts the arithmetic on them. The last test builds an
 * older database by hand and checks that the content provider still opens it.
 */
package com.galdador.android.liquidlife.ble;

import com.facebook.react.bridge.WritableNativeArray;
import com.galdador.android.liquidlife.AndroidHost;
import com.galdador.android.liquidlife.Js;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import stubs.Band;

import static org.junit.Assert.assertEquals;

/** Health rows, queries, charts, device info and today's current, through BleManager. */
@RunWith(RobolectricTestRunner.class)
public class HealthRowsTest {
    /**
     * Day boundaries used as query windows. DAY2 is exactly one day after DAY1, so a window of
     * DAY1 to DAY2 holds only first-day rows.
     */
    private static final int DAY1 = 1700006400; // 2023-11-15 00:00 UTC
    private static final int DAY2 = DAY1 + 86400;
    private Js js;

    @Before
    public void setUp() throws Exception {
        // The default zone is set to UTC before anything starts, so the day buckets and the
        // "yyyy-MM-dd" labels fall on the DAY1/DAY2 epoch boundaries.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        js = Js.start();
        // Type 1 gets 100 and 300 on day one and 50 on day two; type 16 gets 60 and 80 on day one
        // and 70 on day two. Every expected number below comes from these six rows.
        save(DAY1 + 600, 1, 100);
        save(DAY1 + 1200, 1, 300);
        save(DAY2 + 600, 1, 50);
        save(DAY1 + 900, 16, 60);
        save(DAY1 + 1800, 16, 80);
        save(DAY2 + 900, 16, 70);
    }

    /**
     * Saves one row through the same bridge method JavaScript calls, so seeding goes through the
     * app's own write path.
     */
    private void save(int epoch, int type, int value) throws Exception {
        js.call("BleManager", "saveHealthData", epoch, type, value);
    }

    /**
     * Builds the string array that the list and chart calls take as their sort or math argument;
     * with no values it passes an empty array.
     */
    private static WritableNativeArray array(String... values) {
        WritableNativeArray array = new WritableNativeArray();
        for (String value : values) {
            array.pushString(value);
        }
        return array;
    }

    @Test
    public void savedRowsComeBackByTypeAndCanBeDeleted() throws Exception {
        // Reading type 16 returns all three heart rows inside the JSON string of the
        // "db_healthdata" field of the first getHealthData event.
        js.call("BleManager", "getHealthDataFromCPByType", 16);
        JSONArray rows = new JSONObject((String) js.events("getHealthData").get(0).get("db_healthdata")).getJSONArray("healthdata");
        assertEquals(3, rows.length());

        // The delete call takes no type. Afterwards the list call, with -1 for every filter,
        // returns 3 of the 6 seeded rows.
        js.call("BleManager", "deleteHealthDataFromCPByType");
        Js.Result list = new Js.Result();
        js.call("BleManager", "getHealthDataList", -1, -1, -1, -1, array(), list);
        assertEquals(3, ((List<?>) list.value).size());
    }

    @Test
    public void listWithALimitAndNoSortOrder() throws Exception {
        Js.Result list = new Js.Result();
        // Type 1 over both days with a limit of 2 and no sort keeps two of the three rows. The
        // first is 100, the earliest row.
        js.call("BleManager", "getHealthDataList", 1, DAY1, DAY2 + 86400, 2, array(), list);
        List<?> rows = (List<?>) list.value;
        assertEquals(2, rows.size());
        assertEquals(100, ((Map<?, ?>) rows.get(0)).get("value"));

        Js.Result sorted = new Js.Result();
        // With -1 for both bounds and a descending epochtime sort, the one row returned is the
        // latest, DAY2 + 600 with value 50.
        js.call("BleManager", "getHealthDataList", 1, -1, -1, 1, array("epochtime desc"), sorted);
        assertEquals(50, ((Map<?, ?>) ((List<?>) sorted.value).get(0)).get("value"));
    }

    @Test
    public void singleValuesFollowTheMathKind() throws Exception {
        // Over DAY1 to DAY2 only the two first-day step rows count: SUM 100 + 300 = 400, MIN 100,
        // MAX 300. The 50 on day two lies outside the window.
        int[] expected = {400, 100, 300};
        String[] kinds = {"SUM", "MIN", "MAX"};
        for (int i = 0; i < kinds.length; i++) {
            Js.Result value = new Js.Result();
            js.call("BleManager", "getSingleValue", 1, DAY1, DAY2, kinds[i], -1, -1, value);
            assertEquals(expected[i], value.value);
        }
        Js.Result empty = new Js.Result();
        // The window holds no rows, so the 42 passed as the fifth argument comes back as the
        // value.
        js.call("BleManager", "getSingleData", 1, DAY2 + 86400, DAY2 + 2 * 86400, "MAX", 42, -1, empty);
        assertEquals(42, ((Map<?, ?>) empty.value).get("value"));
    }

    @Test
    public void chartGroupsTheRowsByDay() throws Exception {
        Js.Result chart = new Js.Result();
        // Type 16 is bucketed by 86400 seconds. Day one holds 60 and 80, giving sum 140, min 60,
        // max 80, avg 70 and count 2. Day two holds the single 70.
        js.call("BleManager", "getSummaryDataForChart", 16, DAY1, DAY2 + 86400, 86400,
                array("sum", "min", "max", "avg", "count"), "yyyy-MM-dd", null, chart);
        Map<?, ?> map = (Map<?, ?>) chart.value;
        assertEquals(List.of("2023-11-15", "2023-11-16"), map.get("timeArr"));
        assertEquals(List.of(140, 70), map.get("sumArr"));
        assertEquals(List.of(60, 70), map.get("minArr"));
        assertEquals(List.of(80, 70), map.get("maxArr"));
        assertEquals(List.of(70, 70), map.get("avgArr"));
        assertEquals(List.of(2, 1), map.get("countArr"));
    }

    @Test
    public void deviceInfoAndTodaysCurrentReachJs() throws Exception {
        js.pairBand();
        // Pairing is asynchronous; the test waits until the stored firmware revision equals the
        // band's sixth info string before reading device info.
        AndroidHost.await("device info", 10000, () -> BLEDBConstantsAccess.firmware().equals(Band.SYSTEM_INFO[5]));
        js.call("BleManager", "getDeviceInfoFromCP");
        JSONObject info = new JSONObject((String) js.events("getDeviceInfo").get(0).get("db_deviceinfo"));
        // Field order matches the band's SYSTEM_INFO order, so index i of each is compared
        // directly.
        String[] fields = {"manufacture_name", "model_number", "serial_number_high", "serial_number_low",
                "hardware_revision", "firmware_revision", "software_revision", "bootloader_revision"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(Band.SYSTEM_INFO[i], info.getString(fields[i]));
        }

        int now = (int) (System.currentTimeMillis() / 1000);
        // Two step rows inside the last minute sum to 120 + 80 = 200, the steps value expected in
        // the latest onHealthCurrentChange event.
        save(now - 60, 1, 120);
        save(now - 30, 1, 80);
        // Fires every alarm due within the next day, so alarm-driven work has run before the
        // current totals are asked for.
        AndroidHost.fireAlarms(System.currentTimeMillis() + 86400000L);
        js.call("BleManager", "getHealthCurrent");
        assertEquals(1, js.events("onSteminaLevelUpdated").size());
        List<Map<String, Object>> current = js.events("onHealthCurrentChange");
        assertEquals(200, current.get(current.size() - 1).get("steps"));
    }

    @Test
    public void activityChartsFilterByTheUserActivity() throws Exception {
        // Steps recorded during a run carry the run's status, 2.
        java.util.ArrayList<CustomizeType.HealthDataStruct> run = new java.util.ArrayList<>();
        // The fifth constructor value, 2, is the activity status. This row is written straight
        // through BLEDBConstants rather than through BleManager.
        run.add(new CustomizeType.HealthDataStruct(DAY1 + 3600, 1, 500, 0, 2));
        com.galdador.android.liquidlife.db.BLEDBConstants.HealthData.saveHealthDataFromCP(
                com.galdador.android.liquidlife.AndroidHost.app(), run);

        Js.Result all = new Js.Result();
        // Activity 0 matches all type 1 rows in DAY1 to DAY2: 100 + 300 + 500 = 900. Activity 2
        // keeps only the running row, 500.
        js.call("BleManager", "getSummaryDataForActivityChart", 0, 1, DAY1, DAY2, 86400, array("sum"), "yyyy-MM-dd", all);
        assertEquals(List.of(900), ((Map<?, ?>) all.value).get("sumArr"));
        Js.Result running = new Js.Result();
        js.call("BleManager", "getSummaryDataForActivityChart", 2, 1, DAY1, DAY2, 86400, array("sum"), "yyyy-MM-dd", running);
        assertEquals(List.of(500), ((Map<?, ?>) running.value).get("sumArr"));
    }

    @Test
    public void olderDatabasesAreUpgradedKeepingTheirSettings() throws Exception {
        // For each older version the database is rebuilt from scratch with a healthdata table that
        // has no status column, then handed to the content provider.
        for (int version : new int[]{2, 3}) {
            AndroidHost.app().deleteDatabase("bumper.db");
            android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                    AndroidHost.app().getDatabasePath("bumper.db"), null);
            old.execSQL("CREATE TABLE contentprovider_sp (_id INTEGER PRIMARY KEY, contentprovider_sp_name TEXT NOT NULL UNIQUE, "
                    + "contentprovider_sp_value_int INTEGER NOT NULL, contentprovider_sp_string TEXT NOT NULL, contentprovider_sp_float FLOAT NOT NULL)");
            // A stored setting that must survive the upgrade; the query below reads it back as
            // 'C4:7C'.
            old.execSQL("INSERT INTO contentprovider_sp VALUES (1, 'BLE_ADDRESS', 0, 'C4:7C', 0)");
            old.execSQL("CREATE TABLE healthdata (epochtime BIGINT NOT NULL, type INTEGER NOT NULL, value INTEGER NOT NULL, "
                    + "sent INTEGER DEFAULT 0, PRIMARY KEY (epochtime,type))");
            // The stored schema version is what the app's open helper compares against to decide
            // which upgrade steps to run.
            old.setVersion(version);
            old.close();

            android.content.ContentProvider provider = org.robolectric.Robolectric.setupContentProvider(
                    com.galdador.android.liquidlife.db.DbContentProvider.class);
            android.database.Cursor sp = provider.query(com.galdador.android.liquidlife.db.BLEDBConstants.ContentProviderSP.CONTENT_URI,
                    null, null, null, null);
            sp.moveToFirst();
            assertEquals("C4:7C", sp.getString(sp.getColumnIndex("contentprovider_sp_string")));
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("epochtime", DAY1);
            row.put("type", 1);
            row.put("value", 10);
            row.put("status", 2);
            // Inserting a row that carries a status value succeeds only if the upgrade added that
            // column, so a non-null URI proves the schema moved forward.
            assertEquals(true, provider.insert(com.galdador.android.liquidlife.db.BLEDBConstants.HealthData.CONTENT_URI, row) != null);
        }
    }
}
