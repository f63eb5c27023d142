/*
 * Drives the app's native modules the way the JS side would, through Js.call by module and method
 * name, and checks the effects through Robolectric shadows: posted notifications, scheduled
 * alarms, started activities and frames written to a paired Band. All tests but one begin with
 * Js.start(); the alarm-time test calls NotificationUtils directly. Queued and background work is
 * advanced with AndroidHost.run, runFor or fireAlarms, or polled with AndroidHost.await until a
 * condition holds or the timeout passes. Js.Result objects stand where a module method takes
 * callbacks or a promise, and a test reads the one the method reports through.
 */
package com.galdador.android.message;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.content.Context;

import com.galdador.android.liquidlife.AndroidHost;
import com.galdador.android.liquidlife.Js;
import com.galdador.android.liquidlife.MainActivity;
import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.fcm.FCMMessagingService;

import java.util.Map;

import stubs.Band;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Relay settings and the goal-reached notification, through MessageListenerModule. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Test
    public void relaySettingsAreKeptPerInstalledApp() throws Exception {
        Js js = Js.start();
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        // The package is installed in the shadow package manager before the broadcast, so the app
        // can look up the package named in the ACTION_PACKAGE_ADDED data.
        shadowOf(AndroidHost.app().getPackageManager()).installPackage(chat);
        AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chat")));
        // Lets the queued broadcast be delivered before the onPackageChange events are counted;
        // the test expects exactly one.
        AndroidHost.run();
        assertEquals(1, js.count("onPackageChange"));

        Js.Result ok = new Js.Result();
        // setMessageListenEnable takes two results, and the test reads the second one, which must
        // resolve to true.
        js.call("MessageListenerModule", "setMessageListenEnable", "com.example.chat", true, new Js.Result(), ok);
        assertEquals(true, ok.value);
        Js.Result label = new Js.Result();
        js.call("MessageListenerModule", "getLabel", "com.example.chat", new Js.Result(), label);
        // getLabel reports through its second result with arguments rather than a value, and
        // args[1] must show the flag set to true above.
        assertEquals(true, label.args[1]);
    }

    @Test
    public void reachingTheStepsGoalNotifiesOnce() throws Exception {
        Js js = Js.start();
        // The steps goal goes in as the string "100", and the water goal is set far out of reach
        // so that only steps can raise a goal notification.
        js.call("MessageListenerModule", "setStepsGoal", "100", new Js.Result(), new Js.Result());
        js.call("MessageListenerModule", "setWaterGoal", 100000);
        NotificationManager manager = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);

        // Sample times are passed in seconds, not milliseconds.
        int now = (int) (System.currentTimeMillis() / 1000);
        // A sample from 60 seconds ago with 150 steps, which is above the goal of 100.
        js.call("BleManager", "saveHealthData", now - 60, 1, 150);
        js.call("SyncManager", "startScheduleJob");
        // Advances 2500 ms so that the scheduled job can run and post.
        AndroidHost.runFor(2500);
        // Notification id 18000 is the one this test expects for the goal.
        assertTrue(shadowOf(manager).getNotification(18000) != null);

        // Cancelled first, so that the check below only sees a fresh post.
        manager.cancel(18000);
        // A further sample after the goal was already reached; the test expects that no second
        // notification is posted.
        js.call("BleManager", "saveHealthData", now - 30, 1, 20);
        js.call("SyncManager", "startScheduleJob");
        AndroidHost.runFor(2500);
        assertEquals(null, shadowOf(manager).getNotification(18000));
    }

    /**
     * Used by the later tests to read shadow notifications.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPostedNotificationOfAnEnabledAppReachesTheBand() throws Exception {
        Js js = Js.start();
        Band band = js.pairBand();
        // Listening is enabled for the same package that posts below, before the listener is
        // started.
        js.call("MessageListenerModule", "setMessageListenEnable", "com.example.chat", true, new Js.Result(), new Js.Result());
        Js.Result started = new Js.Result();
        js.call("MessageListenerModule", "initMessageListener", started);
        assertEquals(true, started.value);

        Notification message = new Notification.Builder(AndroidHost.app(), "chat")
                .setContentTitle("Bob").setContentText("Lunch at noon?").build();
        // The notification's package matches the enabled one, and its id is 7.
        StatusBarNotification posted = new StatusBarNotification("com.example.chat", "com.example.chat", 7, null,
                1000, 0, message, Process.myUserHandle(), null, System.currentTimeMillis());
        NListenerService listener = AndroidHost.service(NListenerService.class);
        listener.onNotificationPosted(posted);
        // Polls for up to 10000 ms until the band has been written a frame that starts with this
        // prefix; removal is checked against a different prefix.
        AndroidHost.await("2b15 added", 10000, () -> band.written.stream().anyMatch(f -> f.startsWith("2b15:0000")));
        listener.onNotificationRemoved(posted);
        AndroidHost.await("2b15 removed", 10000, () -> band.written.stream().anyMatch(f -> f.startsWith("2b15:02")));
    }

    @Test
    public void anIncomingCallReachesTheBand() throws Exception {
        Js js = Js.start();
        Band band = js.pairBand();
        js.call("MessageListenerModule", "setInComeListenEnable", true, new Js.Result(), new Js.Result());
        TelephonyManager phone = (TelephonyManager) AndroidHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow call state and the broadcast extras carry the same number, so the app sees a
        // ringing call whichever of the two it reads.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0912345678");
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0912345678");
        AndroidHost.app().sendBroadcast(ringing);
        AndroidHost.await("call on the band", 10000, () -> band.written.stream().anyMatch(f -> f.startsWith("2b15:000201")));
    }

    @Test
    public void notificationSettingsAreKept() throws Exception {
        Js js = Js.start();
        js.call("MessageListenerModule", "setEyestrainNotification", false);
        js.call("MessageListenerModule", "setUVNotification", false);
        Js.Result enabled = new Js.Result();
        // Resolves to a map of flags keyed by notification kind.
        js.call("MessageListenerModule", "isEnableNotification", enabled);
        Map<?, ?> map = (Map<?, ?>) enabled.value;
        assertEquals(false, map.get("Eyestrain"));
        assertEquals(false, map.get("UVForecast"));
        // Ongoing was never set here, so the test expects it to stay true by default.
        assertEquals(true, map.get("Ongoing"));
    }

    @Test
    public void theWaterReminderComesFromItsAlarms() throws Exception {
        Js js = Js.start();
        js.call("MessageListenerModule", "setWaterReminder", false, true, "8:00", "20:00", "60", new Js.Result(), new Js.Result());
        // Alarms are fired for times one and then two days ahead, so a daily reminder between 8:00
        // and 20:00 comes due.
        AndroidHost.fireAlarms(System.currentTimeMillis() + 86400000L);
        AndroidHost.fireAlarms(System.currentTimeMillis() + 2 * 86400000L);
        assertTrue(shadowOf(notifications()).getNotification(13000) != null);

        // The same call with the second flag false must stop the reminder.
        js.call("MessageListenerModule", "setWaterReminder", false, false, "8:00", "20:00", "60", new Js.Result(), new Js.Result());
        AndroidHost.fireAlarms(System.currentTimeMillis() + 3 * 86400000L);
        // The assertion needs notification 13000 to be gone after the third day, not only to go
        // without a fresh post.
        assertEquals(null, shadowOf(notifications()).getNotification(13000));
    }

    @Test
    public void remindersSetForAPassedTimeStartTomorrow() throws Exception {
        java.util.Calendar past = java.util.Calendar.getInstance();
        // One minute before now, so the requested time of day has already passed today.
        past.add(java.util.Calendar.MINUTE, -1);
        NotificationUtils.setSleepTime(AndroidHost.app(), past.get(java.util.Calendar.HOUR_OF_DAY), past.get(java.util.Calendar.MINUTE));
        NotificationUtils.setNotificationTime(AndroidHost.app(), 2, past.get(java.util.Calendar.HOUR_OF_DAY), past.get(java.util.Calendar.MINUTE));
        AlarmManager alarms = (AlarmManager) AndroidHost.app().getSystemService(Context.ALARM_SERVICE);
        int reminders = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            // Only alarms whose intent action ends in one of these two suffixes are counted; any
            // other alarms are ignored.
            if (action != null && (action.endsWith("show_sleep_confirm") || action.endsWith("weight_reminder"))) {
                // Each counted alarm must fire in the future, that is, tomorrow rather than at
                // today's passed time.
                assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
                reminders++;
            }
        }
        // Exactly one sleep alarm and one weight alarm are expected.
        assertEquals(2, reminders);
    }

    @Test
    public void aGroupPushGoesToJsInTheForegroundAndToANotificationBehind() throws Exception {
        Js js = Js.start();
        Intent push = new Intent(AndroidHost.app(), FCMMessagingService.class).putExtra("group", "-1");
        AndroidHost.app().startService(push);
        AndroidHost.run();
        // While the app is in the foreground, the push is delivered as a JS event whose
        // NotificationMessage is "NotificationGroupPage".
        assertEquals("NotificationGroupPage", js.events("getRemoteNotificationMessage").get(0).get("NotificationMessage"));

        // After this call the same push is expected to post a notification titled "My groups"
        // instead.
        MainApplication.activityPaused();
        AndroidHost.app().startService(push);
        AndroidHost.run();
        Notification group = shadowOf(notifications()).getAllNotifications().stream()
                .filter(n -> "My groups".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // Launches MainActivity with the intent the notification would send when tapped.
        Robolectric.buildActivity(MainActivity.class, shadowOf(group.contentIntent).getSavedIntent()).setup();
        Js.Result opened = new Js.Result();
        js.call("MessageListenerModule", "getGroupNotification", opened);
        assertEquals(true, opened.value);
        js.call("MessageListenerModule", "resetGroupNotification");
        // The same Result is reused, and its value is overwritten to false.
        js.call("MessageListenerModule", "getGroupNotification", opened);
        assertEquals(false, opened.value);
    }

    @Test
    public void launchLiquidLifeStartsTheApp() throws Exception {
        Js js = Js.start();
        js.call("MessageListenerModule", "launchLiquidLife");
        assertEquals(MainActivity.class.getName(), shadowOf(AndroidHost.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
