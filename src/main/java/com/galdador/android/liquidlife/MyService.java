/*
 * Static helpers that make services and receivers behave the same across Android versions.
 * startService uses the foreground-start call from O on, and startForeground gives a started
 * service its ongoing notification on a minimum-importance channel. registerReceiver turns a
 * MyBroadcastReceiver's action list into intent filters.
 */
package com.galdador.android.liquidlife;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Starts services, registers receivers and puts services in the foreground the same way on every
 * Android version.
 */
public class MyService {
    private static final String CHANNEL_ID = "SERVICE";
    /**
     * Shared by every service that calls startForeground here, so they all post under one
     * notification id.
     */
    private static final int FOREGROUND_ID = 20000;

    public static void startService(Context context, Intent intent) {
        // From O on, a service started this way must call startForeground soon after, as
        // NListenerService does in its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void registerReceiver(Context context, MyBroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        for (String action : receiver.actions()) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // Package broadcasts carry package:<name> data and match only a filter with that scheme.
                IntentFilter packages = new IntentFilter(action);
                packages.addDataScheme("package");
                context.registerReceiver(receiver, packages);
            } else {
                filter.addAction(action);
            }
        }
        // The non-package actions share this one filter, registered after the loop, so a receiver
        // with a package action is registered twice.
        context.registerReceiver(receiver, filter);
    }

    public static void startForeground(Service service) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(service.getString(R.string.app_name))
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists with this id doesn't add a second one, so
            // each service can call this when it starts.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
            builder.setChannelId(CHANNEL_ID);
        }
        service.startForeground(FOREGROUND_ID, builder.build());
    }
}
