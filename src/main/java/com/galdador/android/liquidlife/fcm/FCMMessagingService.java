/*
 * Handles Firebase Cloud Messaging messages by turning data payload keys into events for the
 * JavaScript layer or into a system notification. onMessageReceived checks the group, notice and
 * promotion keys independently, so one message can trigger several actions. Group goes to JS when
 * an activity is visible and otherwise to sendNotification, while notice and promotion are
 * forwarded only when visible. Visibility comes from MainApplication.isActivityVisible.
 */
package com.galdador.android.liquidlife.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galdador.android.liquidlife.MainActivity;
import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.R;
import com.galdador.android.message.MessageConstants;
import com.galdador.android.message.NotificationUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Each key is read once from the data map; a key missing from the payload yields null.
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            String msg_social = remoteMessage.getData().get("social");
            String msg_wellness = remoteMessage.getData().get("wellness");
            String msg_fitness = remoteMessage.getData().get("fitness");
            String msg_group = remoteMessage.getData().get("group");
            String msg_notice = remoteMessage.getData().get("notice");
            String msg_promotion = remoteMessage.getData().get("promotion");

            // Group acts only on the exact value -1. The null and empty checks run first, so
            // compareTo is never called on null.
            if (msg_group != null && !msg_group.isEmpty() &&
                    msg_group.compareTo("-1") == 0) {
                // In the foreground the event carries only the group type. In the background a
                // notification instead opens MainActivity with the same -1 marker.
                if (MainApplication.isActivityVisible()) {
                    // Your app is in foreground.
                    Log.d(TAG, "Message group: " + msg_group);
                    WritableMap eventParams = Arguments.createMap();
                    eventParams.putString("NotificationMessage", MessageConstants.NOTIFICATION_GROUP);
                    NotificationUtils.sendEventToJS(getApplicationContext(), MessageConstants.GET_REMOTE_NOTIFICATION_MESSAGE, eventParams);
                } else {
                    // Your app is in background.
                    sendNotification("group");
                }
            }

            // Same -1 rule as group. Title, body and url_android are copied into the event, and
            // any missing key is put as null.
            if (msg_notice != null && !msg_notice.isEmpty() &&
                    msg_notice.compareTo("-1") == 0) {
                // Only support foreground notice.
                if (MainApplication.isActivityVisible()) {
                    Log.d(TAG, "Message notice: " + msg_notice);
                    WritableMap eventParams = Arguments.createMap();
                    String title = remoteMessage.getData().get("title");
                    String body = remoteMessage.getData().get("body");
                    String url = remoteMessage.getData().get("url_android");
                    eventParams.putString("NotificationMessage", MessageConstants.NOTIFICATION_NOTICE);
                    eventParams.putString("Title", title);
                    eventParams.putString("Body", body);
                    eventParams.putString("Url", url);
                    NotificationUtils.sendEventToJS(getApplicationContext(), MessageConstants.GET_REMOTE_NOTIFICATION_MESSAGE, eventParams);
                }
            }

            // Unlike group and notice, any non-null promotion value counts here, even an empty
            // one. The value itself is sent as Promotion along with title and content.
            if (msg_promotion != null) {
                // Only support foreground promotion.
                if (MainApplication.isActivityVisible()) {
                    Log.d(TAG, "Message promotion: " + msg_promotion);
                    WritableMap eventParams = Arguments.createMap();
                    String strPromotion = remoteMessage.getData().get("promotion");
                    String strTitle = remoteMessage.getData().get("title");
                    String strContent = remoteMessage.getData().get("content");
                    eventParams.putString("NotificationMessage", MessageConstants.NOTIFICATION_PROMOTION);
                    eventParams.putString("Promotion", strPromotion);
                    eventParams.putString("Title", strTitle);
                    eventParams.putString("Content", strContent);
                    NotificationUtils.sendEventToJS(getApplicationContext(), MessageConstants.GET_REMOTE_NOTIFICATION_MESSAGE, eventParams);
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Notification payloads are only logged here; the data payload handling above is what
            // produces events and notifications.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        // Builds a job for FCMJobService with a fixed tag and schedules it through the Google Play
        // driver. No constraints or triggers are set on the builder.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(FCMJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    /**
     * Forward a group message to the JS side right away.
     */
    private void handleNow(String type, String index) {
        // Only type group produces an event; any other type is logged and ignored.
        Log.d(TAG, "Short lived task is done.");
        if (type.compareTo("group") == 0) {
            WritableMap eventParams = Arguments.createMap();
            eventParams.putString("NotificationMessage", MessageConstants.NOTIFICATION_GROUP);
            NotificationUtils.sendEventToJS(getApplicationContext(), MessageConstants.GET_REMOTE_NOTIFICATION_MESSAGE, eventParams);
        }
    }

    /**
     * Create and show a simple notification for the given message type.
     *
     * @param type message type; only "group" is shown.
     */
    private void sendNotification(String type) {
        // Only group produces a notification; other types return without posting. The title and
        // text come from string resources.
        if (type.compareTo("group") == 0) {
            Resources r = getResources();
            String strTitle = r.getString(R.string.notification_my_groups_title);
            String strMsg = r.getString(R.string.notification_my_groups_message);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("group", "-1");
            // Masking with 0xfffffff keeps the low 28 bits, so the request code is never negative
            // and changes between calls. Distinct codes keep a new PendingIntent from matching an
            // earlier one. Example: low bits of 0x123 give request code 291.
            int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
            // FLAG_ONE_SHOT lets the intent be sent only once, so a tap opens MainActivity with
            // the group extra a single time.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueInt, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle(strTitle)
                    .setContentText(strMsg)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[0])
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a notification needs a channel. Creating REMOTE again on each
                // call with the same ID is allowed and does not reset the user's settings for it.
                String channelId = "REMOTE";
                NotificationChannel channel = new NotificationChannel(channelId,
                        getString(R.string.notification_findmyphone_title), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                notificationBuilder.setChannelId(channelId);
            }

            // The cast applies to the time and keeps its low 32 bits as the ID, so notifications
            // posted at different milliseconds get different IDs and do not replace each other.
            // The ID may be negative.
            notificationManager.notify((int) System.currentTimeMillis() /* ID of notification */, notificationBuilder.build());
        }
    }

}
