/*
 * Turns the phone's notifications and the start commands into write or remove intents for
 * BLEService. A post is marked added or modified by passing the current active list and the
 * snapshot from the previous event to isNotificationModified, and both a post and a removal report
 * the package's count. Through onStartCommand, an incoming call is written under id 1, a call
 * change removes id 1, and each missed call sends id 2 again with a higher count.
 */
package com.galdador.android.message;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.ble.BLEService;
import com.galdador.android.liquidlife.ble.CustomizeType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sends the phone's notifications and calls to the band. A posted notification of an app whose
 * relay is enabled (a flag per package in the "_preferences" file) is handed to BLEService, which
 * keeps it for the band's attribute requests and tells the band of it; so is its removal. The
 * call and UV actions come from EventReceiver and the UV alarms.
 */
public class NListenerService extends NotificationListenerService {
    private static final String TAG = "NListenerService";

    private static final String ACTION_NOTIFICATION_WRITE = "com.galdador.android.liquidlife.ble.notifications.write";
    private static final String ACTION_NOTIFICATION_REMOVE = "com.galdador.android.liquidlife.ble.notifications.remove";

    // Event ids, flags and categories of the band's notification source.
    private static final int EVENT_ADDED = 0;
    private static final int EVENT_MODIFIED = 1;
    private static final int EVENT_REMOVED = 2;
    private static final int EVENT_FLAG_IMPORTANT = 0x02;
    private static final int CATEGORY_OTHER = 0;
    private static final int CATEGORY_INCOMING_CALL = 1;
    private static final int CATEGORY_MISSED_CALL = 2;
    private static final int CATEGORY_SOCIAL = 4;
    private static final int CATEGORY_SCHEDULE = 5;

    private static final int CALL_NOTIFICATION_ID = 1;
    private static final int MISSED_CALL_NOTIFICATION_ID = 2;

    /**
     * Static, so the name from an incoming call is still available when a missed-call action
     * arrives; that action sends only after a caller has been seen, and nothing here clears the
     * name.
     */
    private static String sCaller = null;
    /**
     * Grows by one per missed call for the life of the process; nothing here resets it.
     */
    private static int sMissedCalls = 0;
    private StatusBarNotification[] mLastNotifications = new StatusBarNotification[0];

    @Override
    public void onCreate() {
        super.onCreate();
        MyService.startForeground(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart a sticky service with a null intent; that intent matches no
        // action and only returns START_STICKY.
        String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "onStartCommand " + action);
        if (MessageConstants.SEND_NOTIFICATION_CALL.equals(action)) {
            if (isRelayEnabled(MessageListenerModule.PHONE_CALL_KEY)) {
                String number = intent.getStringExtra("phoneNumber");
                sCaller = NotificationUtils.queryContactName(this, number);
                // The contact name becomes the title and the raw number the subtitle, with an
                // empty message, the important flag, a count of 1 and the start time from the
                // extras.
                sendToBand(CALL_NOTIFICATION_ID, sCaller, number, "", EVENT_ADDED, EVENT_FLAG_IMPORTANT,
                        CATEGORY_INCOMING_CALL, 1, intent.getStringExtra("startTime"));
            }
        } else if (MessageConstants.SEND_NOTIFICATION_CALLINGCHANGE.equals(action)) {
            // Removes id 1 with a count of 0, whether or not call relay is enabled.
            removeFromBand(CALL_NOTIFICATION_ID, CATEGORY_INCOMING_CALL, 0);
        } else if (MessageConstants.SEND_NOTIFICATION_MISSEDCALL.equals(action)) {
            if (isRelayEnabled(MessageListenerModule.PHONE_CALL_KEY) && sCaller != null) {
                sMissedCalls++;
                sendToBand(MISSED_CALL_NOTIFICATION_ID, sCaller, "", "", EVENT_ADDED, 0,
                        CATEGORY_MISSED_CALL, sMissedCalls, date(System.currentTimeMillis()));
            }
        } else if (MessageConstants.SEND_NOTIFICATION_UV.equals(action)) {
            int uv = CustomizeType.HealthCurrentData.current(this).toReactMap().getInt("uv");
            // Only a UV value of 0 or more is posted.
            if (NotificationUtils.isEnableUV(this) && uv >= 0) {
                String zone = TimeZone.getDefault().getID();
                // The text is the value twice plus the last part of the zone id: uv 5 in
                // Europe/Paris gives "5,5,Paris", and an id with no slash, such as UTC, is kept
                // whole.
                NotificationUtils.addUVNotification(this, uv + "," + uv + "," + zone.substring(zone.lastIndexOf('/') + 1));
            }
        }
        return START_STICKY;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String pkg = sbn.getPackageName();
        // Ongoing notifications are never relayed, and neither is any app whose flag is off or
        // unset.
        if (!isRelayEnabled(pkg) || sbn.isOngoing()) {
            return;
        }
        StatusBarNotification[] notifications = getActiveNotifications();
        if (notifications == null) {
            notifications = new StatusBarNotification[0];
        }
        List<StatusBarNotification[]> snapshots = new ArrayList<>();
        snapshots.add(notifications);
        snapshots.add(mLastNotifications);
        // The list holds the current snapshot first and the previous one second; the helper's
        // answer picks modified over added.
        int event = NotificationUtils.isNotificationModified(this, pkg, snapshots) ? EVENT_MODIFIED : EVENT_ADDED;
        // Saved only after the comparison, so the next post is compared against this list.
        mLastNotifications = notifications;

        Bundle extras = sbn.getNotification().extras;
        String title = NotificationUtils.trimSpecialChar(String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, "")));
        String text = NotificationUtils.trimSpecialChar(String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, "")));
        String appName = NotificationUtils.getAppName(this, pkg);
        // At least 1, even when the lookup returns 0 or less.
        int count = Math.max(1, NotificationUtils.getNotificationInfo(this, pkg, notifications));
        sendToBand(notificationId(sbn), appName != null ? appName : pkg, title, text, event, 0,
                category(pkg), count, date(sbn.getPostTime()));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        String pkg = sbn.getPackageName();
        if (!isRelayEnabled(pkg)) {
            return;
        }
        StatusBarNotification[] notifications = getActiveNotifications();
        // The snapshot is refreshed on removal too, so the next post is compared against the list
        // after this removal.
        mLastNotifications = notifications != null ? notifications : new StatusBarNotification[0];
        removeFromBand(notificationId(sbn), category(pkg), NotificationUtils.getNotificationInfo(this, pkg, mLastNotifications));
    }

    private boolean isRelayEnabled(String pkg) {
        SharedPreferences spref = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        return spref.getBoolean(pkg, false);
    }

    private static int category(String pkg) {
        // Only the package equal to CALENDAR_KEY counts as schedule and PHONE_CALL_KEY as other;
        // every other app is social.
        if (MessageListenerModule.CALENDAR_KEY.equals(pkg)) {
            return CATEGORY_SCHEDULE;
        } else if (MessageListenerModule.PHONE_CALL_KEY.equals(pkg)) {
            return CATEGORY_OTHER;
        }
        return CATEGORY_SOCIAL;
    }

    // Ids 1 and 2 are the calls'; an app's notification takes the hash of its key, kept off them.
    private static int notificationId(StatusBarNotification sbn) {
        // Masking clears the top five bits, so the id lies between 16 and 0x7ffffff + 16; a hash
        // of -1 gives 134217727 + 16 = 134217743.
        return (sbn.getKey().hashCode() & 0x7ffffff) + 16;
    }

    private static String date(long millis) {
        // A new formatter on each call, in the default time zone, giving 15 characters from year
        // to second with a T between the date and the time.
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(millis));
    }

    private void sendToBand(int nid, String title, String subtitle, String message, int event, int eventFlag,
                            int category, int count, String date) {
        Intent intent = new Intent(this, BLEService.class);
        intent.setAction(ACTION_NOTIFICATION_WRITE);
        intent.putExtra("nid", nid);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        intent.putExtra("message", message);
        // The size is the message's character count as text, for example "12" for a 12-character
        // message and "0" for calls.
        intent.putExtra("size", String.valueOf(message.length()));
        intent.putExtra("data", date);
        intent.putExtra("plabel", "");
        intent.putExtra("nlabel", "");
        intent.putExtra("count", count);
        intent.putExtra("category", category);
        // The five event extras match the order of setNotificationSourceInfo's eventID, eventFlag,
        // categoryID, categoryCount and notificationID.
        putEvent(intent, event, eventFlag, category, count, nid);
        // The intent is started rather than bound, so BLEService receives it as a start command,
        // through startForegroundService from O on.
        MyService.startService(this, intent);
    }

    private void removeFromBand(int nid, int category, int count) {
        Intent intent = new Intent(this, BLEService.class);
        intent.setAction(ACTION_NOTIFICATION_REMOVE);
        intent.putExtra("nid", nid);
        putEvent(intent, EVENT_REMOVED, 0, category, count, nid);
        MyService.startService(this, intent);
    }

    private static void putEvent(Intent intent, int event, int eventFlag, int category, int count, int nid) {
        intent.putExtra("eid", event);
        intent.putExtra("eflag", eventFlag);
        intent.putExtra("ecategory", category);
        intent.putExtra("ecount", count);
        intent.putExtra("enid", nid);
    }
}
