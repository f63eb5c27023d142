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

/** J2-J14: the band jobs through BleManager, with the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BandTest {
    private Js js;
    private Band band;

    @Before
    public void setUp() {
        js = Js.start();
        band = new Band(AndroidHost.app());
    }

    private List<Object> pairingStages() {
        List<Object> stages = new ArrayList<>();
        for (Map<String, Object> event : js.events("onPairedDevice")) {
            stages.add(event.get("pairdevice_state"));
        }
        return stages;
    }

    private void pair() throws Exception {
        Js.Result accepted = new Js.Result();
        js.call("BleManager", "pairDevice", Band.ADDRESS, 19900501, 1, 170, 65, 0, 8000, 2000, 60, 5000,
                1, "Asia/Taipei", "Taipei", 1, 1, accepted);
        assertEquals(0, accepted.value);
        AndroidHost.await("pairing result", 20000, () -> {
            List<Object> stages = pairingStages();
            return !stages.isEmpty() && ((Integer) stages.get(stages.size() - 1) == 0 || (Integer) stages.get(stages.size() - 1) > 20);
        });
    }

    @Test
    public void scanFindsTheBand() throws Exception {
        js.call("BleManager", "startScan", 1, new Js.Result());
        AndroidHost.await("scan", 5000, () -> js.count("onStopScan") == 1);
        Map<String, Object> found = js.events("onLeScan").get(0);
        assertEquals(Band.NAME, found.get("name"));
        assertEquals(Band.ADDRESS, found.get("address"));
    }

    @Test
    public void pairingEndsInSuccessWithTheBandsInfo() throws Exception {
        pair();
        List<Object> stages = pairingStages();
        assertEquals(0, stages.get(stages.size() - 1));
        assertTrue(stages.containsAll(List.of(11, 12, 13, 14, 15)));
        AndroidHost.await("device info", 10000, () ->
                BLEDBConstantsAccess.firmware().equals(Band.SYSTEM_INFO[5]));
    }
}
