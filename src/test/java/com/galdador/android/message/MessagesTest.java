package com.galdador.android.message;

import android.app.NotificationManager;
import android.content.Context;

import com.galdador.android.liquidlife.AndroidHost;
import com.galdador.android.liquidlife.Js;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J33, J37: relay settings and the goal-reached notification, through MessageListenerModule. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Test
    public void relaySettingsAreStoredPerApp() throws Exception {
        Js js = Js.start();
        Js.Result ok = new Js.Result();
        js.call("MessageListenerModule", "setMessageListenEnable", "com.example.chat", true, new Js.Result(), ok);
        js.call("MessageListenerModule", "setInComeListenEnable", true, new Js.Result(), new Js.Result());
        assertEquals(true, ok.value);
        Context app = AndroidHost.app();
        assertTrue(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("com.example.chat", false));
        assertTrue(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean(MessageListenerModule.PHONE_CALL_KEY, false));
    }

    @Test
    public void reachingTheStepsGoalNotifiesOnce() throws Exception {
        Js js = Js.start();
        js.call("MessageListenerModule", "setStepsGoal", "100", new Js.Result(), new Js.Result());
        js.call("MessageListenerModule", "setWaterGoal", 100000);
        NotificationManager manager = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);

        int now = (int) (System.currentTimeMillis() / 1000);
        js.call("BleManager", "saveHealthData", now - 60, 1, 150);
        js.call("SyncManager", "startScheduleJob");
        AndroidHost.runFor(2500);
        assertTrue(shadowOf(manager).getNotification(18000) != null);

        manager.cancel(18000);
        js.call("BleManager", "saveHealthData", now - 30, 1, 20);
        js.call("SyncManager", "startScheduleJob");
        AndroidHost.runFor(2500);
        assertEquals(null, shadowOf(manager).getNotification(18000));
    }
}
