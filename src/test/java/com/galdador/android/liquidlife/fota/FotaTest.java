/*
 * Runs a firmware update end to end against a paired stub band. JavaScript starts it through
 * BleManager, and progress and status arrive as onFotaStatusChange and onFotaProgressChange
 * events. One test expects success status 3, full progress and a specific write reaching the band;
 * the other expects status -102 when the band has gone out of range.
 */
package com.galdador.android.liquidlife.fota;

import com.galdador.android.liquidlife.AndroidHost;
import com.galdador.android.liquidlife.Js;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.Band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Firmware update through BleManager, FotaService, the band and the firmware link. */
@RunWith(RobolectricTestRunner.class)
public class FotaTest {
    private Js js;
    private Band band;

    @Before
    public void setUp() throws Exception {
        js = Js.start();
        // Each test starts from a freshly paired band, and the tests read that band's record of
        // writes.
        band = js.pairBand();
    }

    /**
     * Scans every status event so far, not just the last, because intermediate statuses may follow
     * the one awaited.
     */
    private boolean status(int status) {
        return js.events("onFotaStatusChange").stream().anyMatch(e -> e.get("fota_status").equals(status));
    }

    @Test
    public void upgradeSendsTheFirmwareAndSucceeds() throws Exception {
        // Binding the service must return a binder before the upgrade is requested through the
        // bridge.
        assertTrue(org.robolectric.Robolectric.buildService(FotaService.class).get().onBind(new android.content.Intent()) != null);
        Js.Result started = new Js.Result();
        js.call("BleManager", "fotaUpgrade", 101, started);
        assertEquals(true, started.value);
        AndroidHost.await("update success", 20000, () -> status(3));
        assertTrue(band.written.contains("2b10:0a30"));
        // The last progress event must report 100.
        Map<String, Object> last = js.events("onFotaProgressChange").get(js.count("onFotaProgressChange") - 1);
        assertEquals(100, last.get("fota_progress"));
    }

    @Test
    public void aBandOutOfReachFailsTheUpgrade() throws Exception {
        band.goOutOfRange();
        // Lets time pass after the band drops so the disconnect is noticed before the upgrade is
        // requested.
        AndroidHost.runFor(1500);
        js.call("BleManager", "fotaUpgrade", 101, new Js.Result());
        AndroidHost.await("failure", 10000, () -> status(-102));
    }
}
