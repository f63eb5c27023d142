/*
 * Stand-in for react-native-push-notification's alarm receiver (part of a JS library that is not
 * in this repository): it posts the local notification that its alarm intent carries and, for a
 * repeating one, arms the next alarm. Only what the app uses; see README.md, "stubs/".
 */
package com.dieam.reactnativepushnotification.modules;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class RNPushNotificationPublisher extends BroadcastReceiver {
    private static final String CHANNEL_ID = "rn-push-notification-channel";

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = Integer.parseInt(intent.getStringExtra("id"));
        int icon = context.getResources().getIdentifier(intent.getStringExtra("smallIcon"), "mipmap", context.getPackageName());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setSmallIcon(icon)
                .setAutoCancel(intent.getBooleanExtra("autoCancel", true));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "rn-push-notification",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        manager.notify(id, builder.build());

        if ("time".equals(intent.getStringExtra("repeatType"))) {
            double next = intent.getDoubleExtra("fireDate", System.currentTimeMillis()) + intent.getDoubleExtra("repeatTime", 0);
            intent.putExtra("fireDate", next);
            PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC_WAKEUP, (long) next, pi);
        }
    }
}
