/*
 * Posts a find-my-phone alert for each intent it handles, and ignores the intent's contents. The
 * alert is a full-screen, insistent notification with an alarm sound and vibration. Tapping it, or
 * its full-screen launch, opens MainActivity with the dashboard extra. Its action button sends an
 * ACTION_DISMISS_NOTIFICATION broadcast. Errors are only logged.
 */
package com.galdador.android.message;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galdador.android.liquidlife.MainActivity;
import com.galdador.android.liquidlife.R;

public class MyIntentService extends IntentService {
    Context context;
    /**
     * The system uses this constructor, so the service itself serves as the context for resources
     * and the notification manager.
     */
    public MyIntentService() {
        super("MyIntentService");
        this.context = this;
    }

    /**
     * Takes an outside context, which is then used in place of the service for resources, intents
     * and system services.
     */
    public MyIntentService(Context context) {
        super("MyIntentService");
        this.context = context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, one intent at a time.
        sendNotification(intent);
    }



    private void sendNotification(Intent intent) {
        Resources r = context.getResources();

        try{

            Intent fullScreenIntent = new Intent(context, MainActivity.class);
            fullScreenIntent.putExtra("NotificationMessage", MessageConstants.NOTIFICATION_DASHBOARD);

            // CLEAR_TOP brings an existing MainActivity forward and finishes any activities above
            // it, instead of stacking a new copy.
            fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The content intent uses request code 0 and the full-screen intent uses
            // FIND_MY_PHONE_NOTIFICATION_ID, so they are two separate PendingIntents.
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager nManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder notification =
                    new NotificationCompat.Builder(context)
                            .setContentTitle(r.getString(R.string.notification_findmyphone_title))
                            .setContentText(r.getString(R.string.notification_findmyphone_message))
                            .setSmallIcon(R.drawable.icon_notification)
                            .setOngoing(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                            .setAutoCancel(true)
                            .setCategory(Notification.CATEGORY_CALL)
                            .setVibrate(new long[] {0, 250, 250, 250})
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setContentIntent(pIntent)
                            .setLocalOnly(true);

            notification.setFullScreenIntent(
                    PendingIntent.getActivity(context,
                            MessageConstants.FIND_MY_PHONE_NOTIFICATION_ID, fullScreenIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT), true);

            // On API 26 and later, channel importance, sound and vibration rather than the
            // builder's decide how the alert behaves, so the channel carries the same ones.
            // Creating an existing channel again leaves its settings unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                String CHANNEL_ID = "FIND_MY_PHONE_NOTIFICATION_ID";
                CharSequence name = "通知";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                mChannel.setVibrationPattern(new long[] {0, 250, 250, 250});
                nManager.createNotificationChannel(mChannel);
                notification.setChannelId(CHANNEL_ID);
            }

            Intent dismissReceive = new Intent();
            dismissReceive.setAction(MessageConstants.ACTION_DISMISS_NOTIFICATION);
            // This broadcast PendingIntent shares its request code with the full-screen activity
            // one, but activity and broadcast PendingIntents are kept apart, so neither overwrites
            // the other.
            PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(context, MessageConstants.FIND_MY_PHONE_NOTIFICATION_ID, dismissReceive, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.addAction(0, r.getString(R.string.notification_findmyphone_action), pendingIntentDismiss);
            // Before API 26, priority controls heads-up display; later versions use the channel
            // importance instead.
            notification.setPriority(Notification.PRIORITY_MAX);
            Notification mNotification = notification.build();
            // FLAG_INSISTENT makes the alarm sound repeat until the notification is cancelled or
            // opened. It is set on the built Notification object.
            mNotification.flags |= Notification.FLAG_INSISTENT;
            // The fixed ID replaces any earlier find-my-phone alert instead of adding another, and
            // the same ID is needed to cancel it.
            nManager.notify(MessageConstants.FIND_MY_PHONE_NOTIFICATION_ID, mNotification);
        }catch (Exception e){
            Log.e("MyIntentService", Log.getStackTraceString(e));

        }
    }

}
