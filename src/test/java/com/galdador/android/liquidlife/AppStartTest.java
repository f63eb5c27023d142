/*
 * Starts MainActivity on a Robolectric phone with Bluetooth on and checks what the start leaves
 * behind: the native modules under their JS names in a fixed order, the band service bound into
 * BleManager, the two bypass receivers registered, and a notification extra turned into a page
 * event for JS.
 */
package com.galdador.android.liquidlife;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;
import com.galdador.android.liquidlife.ble.BLEService;
import com.galdador.android.liquidlife.ble.BypassReceiver;
import com.galdador.android.liquidlife.fota.FotaBypassReceiver;
import com.galdador.android.message.MessageConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts from its manifest, its modules are reachable by JS name. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithEveryModuleAndTheBoundBandService() throws Exception {
        // Bluetooth is switched on before the activity is built, so the start runs as on a phone
        // with Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Delivers the services the start asked for, which Robolectric alone would only record.
        AndroidHost.run();

        ReactContext react = ((MainApplication) AndroidHost.app()).getReactContext();
        // Compared as lists, so the modules' order in the key set is checked as well as their
        // presence.
        assertEquals(List.of("MessageListenerModule", "BleManager", "SyncManager", "GomoreManager", "HealthManager",
                "HealthFitManager", "LocationInfoManager", "NativeShareManager", "AnalyticsManager", "FileHelperManager"),
                new ArrayList<>(react.getNativeModules().keySet()));

        Object bleManager = react.getNativeModules().get("BleManager");
        // Read through reflection; a non-null field shows the binding reached BleManager.
        Field service = bleManager.getClass().getDeclaredField("mBluetoothLeService");
        service.setAccessible(true);
        assertNotNull(service.get(bleManager));
        assertNotNull(AndroidHost.service(BLEService.class));

        List<Class<?>> receivers = new ArrayList<>();
        // Collects the classes of the receivers registered at run time on the application.
        for (ShadowApplication.Wrapper wrapper : shadowOf(AndroidHost.app()).getRegisteredReceivers()) {
            receivers.add(wrapper.broadcastReceiver.getClass());
        }
        assertTrue(receivers.contains(BypassReceiver.class));
        assertTrue(receivers.contains(FotaBypassReceiver.class));
    }

    @Test
    public void handsTheNotificationPageToJs() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Object> events = new ArrayList<>();
        ((MainApplication) AndroidHost.app()).getReactContext().addJSEventListener((name, data) -> {
            if (name.equals(MessageConstants.GET_NOTIFICATION_MESSAGE)) {
                events.add(data);
            }
        });
        // A second launch with the "group" extra set to "-1", as a notification tap would bring.
        Intent fromNotification = new Intent(AndroidHost.app(), MainActivity.class).putExtra("group", "-1");
        Robolectric.buildActivity(MainActivity.class, fromNotification).setup();
        // get(0) throws if no matching event arrived, so this also requires that the event was
        // sent.
        assertEquals("NotificationGroupPage", ((Map<?, ?>) events.get(0)).get("NotificationMessage"));
    }
}
