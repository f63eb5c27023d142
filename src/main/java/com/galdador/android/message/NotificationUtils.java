/*
 * Static helpers that post, update and cancel the app's notifications, schedule its reminder
 * alarms and keep its settings in the default SharedPreferences. Most builders post under a fixed
 * MessageConstants id, so a repeat call replaces the earlier entry. From API 26 each builder
 * creates its channel before posting. Several stored values feed the builders:
 * addOngoingNotification reads the head index, food unit and connect icon flag on every call, and
 * it caches the last steps and calories in static fields. Alarms rely on PendingIntent identity
 * (target, action, request code), which lets later calls replace or cancel them. Further helpers
 * cache launcher app icons as PNG files and forward events to React Native.
 */
package com.galdador.android.message;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.galdador.android.liquidlife.MainActivity;
import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.R;
import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.SPDbTool;
import com.galdador.android.liquidlife.util.SharedPrefHelper;
import com.dieam.reactnativepushnotification.modules.RNPushNotificationPublisher;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class NotificationUtils{
    private static final String TAG = "NotificationUtils";
    /**
     * Bounds for the random pick in the achieved and eyestrain builders. nextInt(random_max) +
     * random_min yields 1 to 5 inclusive, which matches the five switch cases, so each switch's
     * default branch is not reached.
     */
    private static final int random_min = 1;
    private static final int random_max = 5;

    /**
     * Last steps and calories text posted in the ongoing notification, shared across calls of
     * addOngoingNotification. A non-null argument replaces the cached value, and a null argument
     * reuses it. Both start at "0", and onDateChanged sets them back to "0". They are plain
     * statics, so they last only as long as the process.
     */
    private static String m_steps = "0";
    private static String m_calories = "0";

    /**
     * Reports whether the device is interactive. From API 20 it calls isInteractive; older
     * releases fall back to isScreenOn, which the newer call supersedes.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScrOn;
        if(android.os.Build.VERSION.SDK_INT >= 20) {
            // KITKAT_WATCH(20)
            isScrOn = powerManager.isInteractive();
        }else {
            isScrOn = powerManager.isScreenOn();
        }
        return isScrOn;
    }

    /**
     * Fires a broadcast with the SEND_NOTIFICATION_COMMON action and fixed title and message
     * extras. Whatever receiver handles that action decides what, if anything, is shown.
     */
    public static void addNotification(Context context) {
        Intent intent = new Intent(MessageConstants.SEND_NOTIFICATION_COMMON);
        Bundle bundle = new Bundle();
        bundle.putString("title", "test");
        bundle.putString("message", "test message");
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Posts the step goal notification. A random number from 1 to 5 picks one of five title
     * strings, and the body and the expanded big text both use the walking message. It always
     * posts under ACHIEVED_NOTIFICATION_ID, so a second call replaces the first rather than
     * stacking.
     */
    public static void addAchievedNotification(Context context) {
        int index = (new Random()).nextInt(random_max) + random_min;
        String strTitle = context.getString(R.string.notification_target_achieved_title1);
        String strMessage =  context.getString(R.string.notification_walking_message);

        switch (index) {
            case 1:
                strTitle = context.getString(R.string.notification_target_achieved_title1);
                break;
            case 2:
                strTitle = context.getString(R.string.notification_target_achieved_title2);
                break;
            case 3:
                strTitle = context.getString(R.string.notification_target_achieved_title3);
                break;
            case 4:
                strTitle = context.getString(R.string.notification_target_achieved_title4);
                break;
            case 5:
                strTitle = context.getString(R.string.notification_target_achieved_title5);
                break;
            default:
                break;
        }


        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("NotificationMessage", MessageConstants.NOTIFICATION_ACTIVITY);
        // Masking the clock with 0xfffffff keeps its low 28 bits, so the request code is never
        // negative and changes every millisecond. Each PendingIntent is therefore distinct, and
        // FLAG_UPDATE_CURRENT does not rewrite the intent of an earlier notification still on
        // screen.
        int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pIntent = PendingIntent.getActivity(context, uniqueInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder ncomp = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_walk_white)
                .setAutoCancel(true)
                .setColor(0xffffd700)
                .setContentTitle(strTitle)
                .setContentText(context.getString(R.string.notification_walking_message))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pIntent);

        // From API 26 a notification without a channel is not shown, so the channel is created
        // before posting. Creating a channel whose id already exists keeps its existing behaviour
        // settings, so later edits to these channel arguments reach only devices where the channel
        // is new.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "ACHIEVED_NOTIFICATION_ID" ;
            NotificationChannel channel = new NotificationChannel(
                    channelId, context.getString(R.string.notification_walking_message), NotificationManager.IMPORTANCE_DEFAULT);
            nManager.createNotificationChannel(channel);
            ncomp.setChannelId(channelId);
        }

        nManager.notify(MessageConstants.ACHIEVED_NOTIFICATION_ID, ncomp.build());

    }

    /**
     * Follows the same steps as addAchievedNotification for the water goal. It picks a random
     * title from the same five strings, shows the water goal message as text and opens the
     * dashboard on tap. It uses its own channel id string and notification id constant.
     */
    public static void addAchievedWaterNotification(Context context) {
        int index = (new Random()).nextInt(random_max) + random_min;
        String strTitle = context.getString(R.string.notification_target_achieved_title1);
        String strMessage = context.getString(R.string.notification_watergoal_message);

        switch (index) {
            case 1:
                strTitle = context.getString(R.string.notification_target_achieved_title1);
                break;
            case 2:
                strTitle = context.getString(R.string.notification_target_achieved_title2);
                break;
            case 3:
                strTitle = context.getString(R.string.notification_target_achieved_title3);
                break;
            case 4:
                strTitle = context.getString(R.string.notification_target_achieved_title4);
                break;
            case 5:
                strTitle = context.getString(R.string.notification_target_achieved_title5);
                break;
            default:
                break;
        }

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("NotificationMessage", MessageConstants.NOTIFICATION_DASHBOARD);
        int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pIntent = PendingIntent.getActivity(context, uniqueInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder ncomp = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_water_white)
                .setAutoCancel(true)
                .setColor(0xffffd700)
                .setContentTitle(strTitle)
                .setContentText(strMessage)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pIntent);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "WATER_ACHIEVED_NOTIFICATION_ID";
            NotificationChannel channel = new NotificationChannel(
                    channelId, context.getString(R.string.notification_watergoal_message), NotificationManager.IMPORTANCE_DEFAULT);
            nManager.createNotificationChannel(channel);
            ncomp.setChannelId(channelId);
        }
        nManager.notify(MessageConstants.WATER_ACHIEVED_NOTIFICATION_ID, ncomp.build());

    }

    /**
     * Passes nulls so that the cached steps and calories are reused. The call also posts the
     * ongoing notification as a side effect, and then a second Notification object is built from
     * the returned builder.
     */
    public static Notification getOngoingNotification(Context context){
        NotificationCompat.Builder builder = addOngoingNotification(context, null, null);
        return builder.build();
    }

    /**
     * Posts the persistent status notification, drawn from the ongoing_notification layout through
     * RemoteViews, and returns the builder it used. Inputs are decimal strings; calories must
     * parse as a double or Double.parseDouble throws NumberFormatException. The head index, food
     * unit, pairing and connect icon settings are read on every call, so a change to them shows at
     * the next call, not at once.
     */
    public static NotificationCompat.Builder addOngoingNotification(Context context, String steps, String calories){
        if(steps != null)
            m_steps = steps;
        else
            steps = m_steps;

        if(calories != null)
            m_calories = calories;
        else
            calories = m_calories;

        double cal_icon_values = 0.0;

        // A negative stored head index is logged and treated as 0, the first avatar. Any other
        // value not listed in the switch below, such as 12 or 9999, leaves the icon the layout
        // declares.
        int index = getHeadIndex(context);
        if(index < 0) {
            Log.i(TAG, "Head index is illegal");
            index = 0;
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("NotificationMessage", MessageConstants.NOTIFICATION_DASHBOARD);
        int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pIntent = PendingIntent.getActivity(context, uniqueInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.ongoing_notification);

        // Indices 0 to 5 pick the six man avatars. Both 6 to 11 and 10000 to 10005 map onto the
        // six woman avatars, so 7 and 10001 show the same image.
        switch (index) {
            case 0:
                contentView.setImageViewResource(R.id.ongoing_icon, R.drawable.healthcare_img_head_man1_circle);
                break;
            case 1:
                contentView.setImageViewResource(R.id.ongoing_icon, R.drawable.healthcare_img_head_man2_circle);
                break;
            case 2:
                contentView.setImageViewResource(R.id.ongoing_icon, R.drawable.healthcare_img_head_man3_circle);
                break;
            case 3:
                contentView.setImageViewResource(R.id.ongoing_icon, R.drawable.healthcare_img_head_man4_circle);
                break;
            case 4:
                contentView.setImageViewResource(R.id.ongoing_icon, R.drawable.healthcare_img_head_man5_circle);
                break;
            case 5:
                contentView.setImageViewResource(R.id.ongoing_icon, R.drawable.healthcare_img_head_man6_circle);
                break;
            case 6:
            case 10000:
                contentView.setImageViewResource(R.id.ongoing_icon, R.drawable.healthcare_img_head_woman1_circle);
                break;
            case 7:
            case 10001:
                contentView.setImageViewResource(R.id.ongoing_icon, R.drawable.healthcare_img_head_woman2_circle);
                break;
            case 8:
            case 10002:
                contentView.setImageViewResource(R.id.ongoing_icon, R.drawable.healthcare_img_head_woman3_circle);
                break;
            case 9:
            case 10003:
                contentView.setImageViewResource(R.id.ongoing_icon, R.drawable.healthcare_img_head_woman4_circle);
                break;
            case 10:
            case 10004:
                contentView.setImageViewResource(R.id.ongoing_icon, R.drawable.healthcare_img_head_woman5_circle);
                break;
            case 11:
            case 10005:
                contentView.setImageViewResource(R.id.ongoing_icon, R.drawable.healthcare_img_head_woman6_circle);
                break;
        }

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // setDefaults(0) turns off the default sound, vibration and lights before API 26, so
        // refreshing the counts makes no noise. setOngoing keeps the user from swiping the entry
        // away, and VISIBILITY_SECRET hides it on a secure lock screen.
        NotificationCompat.Builder ncomp = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_status_healthcare)
                .setColor(0xff52b7a2)
                .setDefaults(0)
                .setAutoCancel(true)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setContent(contentView)
                .setContentIntent(pIntent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "ONGOING_NOTIFICATION_ID";
            NotificationChannel channel = new NotificationChannel(
                    channelId, context.getString(R.string.steps), NotificationManager.IMPORTANCE_DEFAULT);

            // The channel is muted by clearing its sound. If that throws, the error is logged and
            // the importance drops to IMPORTANCE_MIN instead, which also posts without sound.
            try {
                channel.setSound(null, null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "addOngoingNotification error:" + e);
                channel.setImportance(NotificationManager.IMPORTANCE_MIN);
            }

            nManager.createNotificationChannel(channel);
            ncomp.setChannelId(channelId);
        }

        // The stored food unit is compared as text against four MessageConstants entries, and each
        // entry chooses an icon and a divisor. The shown value is calories / 1000 / divisor,
        // rounded to one decimal by Math.round(x * 10) / 10.0. For example, a quotient of 2.345
        // becomes round(23.45) = 23, then 2.3. When the unit matches none of the four, the
        // layout's calorie icon and text stay as they are and 0.0 is logged.
        int food_unit_id = getFoodUnit(context);

        if(String.valueOf(food_unit_id).equals(MessageConstants.SoftServe)){
            contentView.setImageViewResource(R.id.calories_icon, R.drawable.ic_softserve_black);
            cal_icon_values = Math.round(((Double.parseDouble(calories)/1000)/MessageConstants.CALORIES_SOFTSERVE)*10)/10.0;
            contentView.setTextViewText(R.id.total_calories, String.valueOf(cal_icon_values));
        }else if(String.valueOf(food_unit_id).equals(MessageConstants.Cola)){
            contentView.setImageViewResource(R.id.calories_icon, R.drawable.ic_coke_black);
            cal_icon_values = Math.round(((Double.parseDouble(calories)/1000)/MessageConstants.CALORIES_COLA)*10)/10.0;
            contentView.setTextViewText(R.id.total_calories, String.valueOf(cal_icon_values));
        }else if(String.valueOf(food_unit_id).equals(MessageConstants.Popcorn)){
            contentView.setImageViewResource(R.id.calories_icon, R.drawable.ic_popcorn_black);
            cal_icon_values = Math.round(((Double.parseDouble(calories)/1000)/MessageConstants.CALORIES_POPCORN)*10)/10.0;
            contentView.setTextViewText(R.id.total_calories, String.valueOf(cal_icon_values));
        }else if(String.valueOf(food_unit_id).equals(MessageConstants.Hamburger)){
            contentView.setImageViewResource(R.id.calories_icon, R.drawable.ic_hamburger_black);
            cal_icon_values = Math.round(((Double.parseDouble(calories)/1000)/MessageConstants.CALORIES_HAMBURGER)*10)/10.0;
            contentView.setTextViewText(R.id.total_calories, String.valueOf(cal_icon_values));
        }

        Log.i(TAG, "CALORIES icon values:" + String.valueOf(cal_icon_values));

        contentView.setTextViewText(R.id.total_steps, steps);

        // Without a stored device address, both status icons are hidden. Once paired, the
        // SHOW_CONNECT_ICON preference picks whether the connected or the disconnected icon is
        // visible.
        if(isPaired(context)){
            if(isShowConnectIcon(context)){
                contentView.setViewVisibility(R.id.connect_status_icon, View.VISIBLE);
                contentView.setViewVisibility(R.id.disconnect_status_icon, View.GONE);
            }else{
                contentView.setViewVisibility(R.id.connect_status_icon, View.GONE);
                contentView.setViewVisibility(R.id.disconnect_status_icon, View.VISIBLE);
            }
        }else{
            contentView.setViewVisibility(R.id.connect_status_icon, View.GONE);
            contentView.setViewVisibility(R.id.disconnect_status_icon, View.GONE);
        }

        // Posting under ONGOING_NOTIFICATION_ID updates the one existing entry in place, so
        // repeated calls refresh the counts without stacking.
        nManager.notify(MessageConstants.ONGOING_NOTIFICATION_ID, ncomp.build());

        return ncomp;
    }

    /**
     * Posts the eyestrain warning. The title formats 30 times the stored eyestrain count, so a
     * count of 2 inserts 60. A random number from 1 to 5 picks one of five body texts.
     */
    public static void addEyestrainNotification(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("NotificationMessage", MessageConstants.NOTIFICATION_DASHBOARD);
        int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int index = (new Random()).nextInt(random_max) + random_min;
        int count = getShowEyestrain(context);
        String strTitle = String.format(context.getString(R.string.notification_eyestrain_warning_06), 30*count);
        String strMessage = context.getString(R.string.notification_eyestrain_warning_01);

        switch (index) {
            case 1:
                strMessage = context.getString(R.string.notification_eyestrain_warning_01);
                break;
            case 2:
                strMessage = context.getString(R.string.notification_eyestrain_warning_02);
                break;
            case 3:
                strMessage = context.getString(R.string.notification_eyestrain_warning_03);
                break;
            case 4:
                strMessage = context.getString(R.string.notification_eyestrain_warning_04);
                break;
            case 5:
                strMessage = context.getString(R.string.notification_eyestrain_warning_05);
                break;
            default:
                break;
        }

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder ncomp = new NotificationCompat.Builder(context);
        ncomp.setContentTitle(strTitle);
        ncomp.setContentText(strMessage);
        ncomp.setSmallIcon(R.mipmap.ic_eyes_white);
        ncomp.setContentIntent(pIntent);
        ncomp.setColor(0xff52b7a2);
        ncomp.setAutoCancel(true);
        ncomp.setDefaults(Notification.DEFAULT_ALL);
        ncomp.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "EYESTRAIN_NOTIFICATION_ID";
            NotificationChannel channel = new NotificationChannel(
                    channelId, context.getString(R.string.notification_eyestrain_title), NotificationManager.IMPORTANCE_DEFAULT);
            nManager.createNotificationChannel(channel);
            ncomp.setChannelId(channelId);
        }

        nManager.notify(MessageConstants.EYESTRAIN_NOTIFICATION_ID, ncomp.build());
    }

    /**
     * Posts the UV alert with a collapsed custom layout and an expanded one. The parsed index only
     * chooses the background colour of goal_color in both views.
     */
    public static void addUVNotification(Context context, String uv) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("NotificationMessage", MessageConstants.NOTIFICATION_DASHBOARD);
        int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pIntent = PendingIntent.getActivity(context, uniqueInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // uv must hold at least three comma-separated fields: an integer index, a message suffix
        // and a city name, for example "7,high,Taipei". Fewer fields throw
        // ArrayIndexOutOfBoundsException, and a non-integer first field throws
        // NumberFormatException.
        String[] strMessages = uv.split(",");
        String strMessage = context.getString(R.string.notification_uv_message) + strMessages[1];
        int uvIndex = Integer.parseInt(strMessages[0]);
        Log.i(TAG, "uvIndex:" + uvIndex);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.uv_notification);
        RemoteViews contentViewExpand = new RemoteViews(context.getPackageName(), R.layout.uv_notification_expand);
        // Index 6 or 7 takes the first colour, and 8 to 10 take the second. Every other value,
        // whether below 6 or 11 and above, falls to the last branch. A uv of "9,..." therefore
        // takes the second colour, and "3,..." takes the last.
        if(uvIndex>=6 && uvIndex<8){
            contentView.setInt(R.id.goal_color, "setBackgroundColor", Color.rgb(0xff,0xa2,0x00));
            contentViewExpand.setInt(R.id.goal_color, "setBackgroundColor", Color.rgb(0xff,0xa2,0x00));
        }else if(uvIndex>=8 && uvIndex<11){
            contentView.setInt(R.id.goal_color, "setBackgroundColor", Color.rgb(0xff,0x00,0x00));
            contentViewExpand.setInt(R.id.goal_color, "setBackgroundColor", Color.rgb(0xff,0x00,0x00));
        }else{
            contentView.setInt(R.id.goal_color, "setBackgroundColor", Color.rgb(0x96,0x00,0xff));
            contentViewExpand.setInt(R.id.goal_color, "setBackgroundColor", Color.rgb(0x96,0x00,0xff));
        }
        contentView.setTextViewText(R.id.goal_message, strMessage);
        contentViewExpand.setTextViewText(R.id.goal_message, strMessage);
        contentView.setTextViewText(R.id.city_name, strMessages[2]);
        contentViewExpand.setTextViewText(R.id.city_name, strMessages[2]);
        contentViewExpand.setTextViewText(R.id.goal_expand, context.getString(R.string.notification_uv_recommendations));

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder ncomp = new NotificationCompat.Builder(context);
        ncomp.setSmallIcon(R.mipmap.ic_uv_white_bar);
        ncomp.setAutoCancel(true);
        ncomp.setContentIntent(pIntent);
        ncomp.setContent(contentView);
        ncomp.setColor(0xff52b7a2);
        // The expanded view repeats the message and city and adds the recommendation text under
        // goal_expand. The collapsed view is set through setContent.
        ncomp.setCustomBigContentView(contentViewExpand);
        ncomp.setDefaults(Notification.DEFAULT_ALL);
        ncomp.setPriority(NotificationCompat.PRIORITY_HIGH);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "UV_NOTIFICATION_ID";
            NotificationChannel channel = new NotificationChannel(
            channelId, "UV", NotificationManager.IMPORTANCE_DEFAULT);
            nManager.createNotificationChannel(channel);
            ncomp.setChannelId(channelId);
        }

        nManager.notify(MessageConstants.UV_NOTIFICATION_ID, ncomp.build());
    }

    /**
     * Raises the find-my-phone alert. It wakes the screen if needed, starts MyIntentService, and
     * posts an insistent alarm-sound notification with a full-screen intent and a dismiss action.
     */
    public static void showFindMyPhoneNotification(Context context) {
        Resources r = context.getResources();
        Intent fullScreenIntent = new Intent(context, MainActivity.class);
        fullScreenIntent.putExtra("NotificationMessage", MessageConstants.NOTIFICATION_DASHBOARD);
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //isScreenOn is getInteractive
        if(!pm.isInteractive()) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MH24_SCREENLOCK");
            wl.acquire(10000);
            PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MH24_SCREENLOCK");
            wl_cpu.acquire(10000);
            wl.release();
            wl_cpu.release();
            ComponentName comp = new ComponentName(context.getPackageName(), MyIntentService.class.getName());
            context.startService(new Intent(fullScreenIntent).setComponent(comp));
        }
        // This content intent uses request code 0, and the full-screen intent uses
        // FIND_MY_PHONE_NOTIFICATION_ID. PendingIntent identity includes the request code, so
        // unless that constant is 0 these are two separate PendingIntents for the same activity
        // intent.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setContentTitle(r.getString(R.string.notification_findmyphone_title))
                .setContentText(r.getString(R.string.notification_findmyphone_message))
                .setSmallIcon(R.drawable.icon_notification)
                .setOngoing(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVibrate(new long[] { 0, 250, 250, 250 })
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                // Set the intent that will fire when the user taps the notification.
                .setContentIntent(pIntent)
                .setLocalOnly(true);
        // The second argument, true, asks for the notification to be sent even when other
        // notifications are suppressed. The system may then launch MainActivity directly instead
        // of only showing the notification.
        notification.setFullScreenIntent(PendingIntent.getActivity(context, MessageConstants.FIND_MY_PHONE_NOTIFICATION_ID, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT), true);

        // From API 26 the channel's importance, sound and vibration apply, not the builder's.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "FIND_MY_PHONE_NOTIFICATION_ID";
            // The channel sound uses alarm usage, so it plays on the alarm stream. A channel's
            // sound and vibration cannot be changed once it exists, so edits here reach only
            // devices where this channel id has not been created yet.
            NotificationChannel channel = new NotificationChannel(
                    channelId, "通知", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            channel.setVibrationPattern(new long[] { 0, 250, 250, 250 });
            nManager.createNotificationChannel(channel);
            notification.setChannelId(channelId);
        }

        // The dismiss action broadcasts ACTION_DISMISS_NOTIFICATION with no component set, so any
        // receiver registered for that action gets it. deleteFindMyPhoneNotification removes the
        // notification by the same id.
        Intent dismissReceive = new Intent();
        dismissReceive.setAction(MessageConstants.ACTION_DISMISS_NOTIFICATION);
        PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(context, MessageConstants.FIND_MY_PHONE_NOTIFICATION_ID, dismissReceive, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.addAction(0, r.getString(R.string.notification_findmyphone_action), pendingIntentDismiss);
        notification.setPriority(NotificationCompat.PRIORITY_MAX);

        Notification mNotification = notification.build();
        // FLAG_INSISTENT is set on the built Notification because the builder has no setter for
        // it. It repeats the sound until the notification is cancelled or the shade is opened.
        mNotification.flags |= Notification.FLAG_INSISTENT;
        nManager.notify(MessageConstants.FIND_MY_PHONE_NOTIFICATION_ID, mNotification);
    }

    /**
     * Cancelling by the same id removes the entry and stops its insistent sound.
     */
    public static void deleteFindMyPhoneNotification(Context context) {
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(MessageConstants.FIND_MY_PHONE_NOTIFICATION_ID);
    }

    /**
     * Posts a placeholder with fixed English eyestrain text. The id is the current time cast to
     * int, which keeps its low 32 bits, so each call gets a new id and entries stack rather than
     * replace one another.
     */
    public static void addWeatherNotification(Context context) {
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder ncomp = new NotificationCompat.Builder(context);
        ncomp.setContentTitle("Eyestrain Notification");
        ncomp.setContentText("Eyestrain Example");
        ncomp.setTicker("Eyestrain Example");
        ncomp.setSmallIcon(R.drawable.icon_notification);
        ncomp.setAutoCancel(true);
        ncomp.setDefaults(Notification.DEFAULT_ALL);
        ncomp.setPriority(NotificationCompat.PRIORITY_HIGH);
        nManager.notify((int) System.currentTimeMillis(), ncomp.build());
    }

    /**
     * Uses the same fixed-text, time-keyed pattern for sleep. No defaults are requested and no
     * priority is set, so the builder's default priority applies.
     */
    public static void addSleepNotification(Context context) {
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder ncomp = new NotificationCompat.Builder(context);
        ncomp.setContentTitle("Sleep Notification");
        ncomp.setContentText("Sleep Example");
        ncomp.setTicker("Sleep Example");
        ncomp.setSmallIcon(R.drawable.icon_notification);
        ncomp.setAutoCancel(true);
        nManager.notify((int) System.currentTimeMillis(), ncomp.build());
    }

    /**
     * Uses the same fixed-text pattern for the sleep time confirmation, with a new time-based id
     * on each call.
     */
    public static void addSleepTimeConfirmNotification(Context context) {
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder ncomp = new NotificationCompat.Builder(context);
        ncomp.setContentTitle("Sleep Time Confirm Notification");
        ncomp.setContentText("Sleep Time Confirm Example");
        ncomp.setTicker("Sleep Time Confirm Example");
        ncomp.setSmallIcon(R.drawable.icon_notification);
        ncomp.setAutoCancel(true);
        nManager.notify((int) System.currentTimeMillis(), ncomp.build());
    }

    /**
     * Shows a two-button dialog. OK opens the system notification-listener settings screen through
     * its action string, and Cancel only dismisses. The context must be able to host a dialog and
     * start an activity, so an Activity is expected.
     */
    public static void showConfirmDialog(final Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);


        builder.setPositiveButton(android.R.string.ok, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        context.startActivity(intent);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Weather flag in the default preferences. Set writes true and reset writes false, and
     * isSendWeatherNotification reads it with false as the default when it was never written.
     */
    public static void setWeatherNotification(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.WEATHER_NOTIFICATION, true).apply();
    }

    public static void resetWeatherNotification(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.WEATHER_NOTIFICATION, false).apply();
    }

    public static boolean isSendWeatherNotification(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(MessageConstants.WEATHER_NOTIFICATION, false);
    }

    /**
     * The step goal is stored as a string. getStepsGoal falls back to
     * MessageConstants.DEFAULT_GOAL_STEPS when none is stored.
     */
    public static void setStepsGoal(Context context, String steps) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(MessageConstants.GOAL_STEPS, steps).apply();
    }

    public static String getStepsGoal(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(MessageConstants.GOAL_STEPS, MessageConstants.DEFAULT_GOAL_STEPS);
    }

    /**
     * Eyestrain count read by addEyestrainNotification to build its title. It falls back to
     * DEFAULT_EYESTRAIN_COUNT.
     */
    public static void setShowEyestrain(Context context, int count) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(MessageConstants.SHOW_EYESTRAIN, count).apply();
    }

    public static int getShowEyestrain(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(MessageConstants.SHOW_EYESTRAIN, MessageConstants.DEFAULT_EYESTRAIN_COUNT);
    }

    /**
     * Eyestrain time, which onDateChanged sets back to 0 at each new day.
     */
    public static void setEyestrainTime(Context context, int hours) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(MessageConstants.EYESTRAIN_TIMES, hours).apply();
    }

    public static int getEyestrainTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(MessageConstants.EYESTRAIN_TIMES, MessageConstants.DEFAULT_EYESTRAIN_TIMES);
    }

    /**
     * Enable switches for the eyestrain, ongoing, achieved and UV notifications. Each of their
     * getters defaults to true, so a feature is on until it is turned off.
     */
    public static void setEyestrainNotification(Context context, boolean enable) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.ENABLE_EYESTRAIN, enable).apply();
    }

    public static boolean isEnableEyestrain(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(MessageConstants.ENABLE_EYESTRAIN, true);
    }

    public static void setOngoingNotification(Context context, boolean enable) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.ENABLE_ONGOING, enable).apply();
    }

    public static boolean isEnableOngoing(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(MessageConstants.ENABLE_ONGOING, true);
    }

    public static void setAchievedNotification(Context context, boolean enable) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.ENABLE_ACHIEVED, enable).apply();
    }

    public static boolean isEnableAchieved(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(MessageConstants.ENABLE_ACHIEVED, true);
    }

    public static void setUVNotification(Context context, boolean enable) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.ENABLE_UV, enable).apply();
    }

    public static boolean isEnableUV(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(MessageConstants.ENABLE_UV, true);
    }

    /**
     * Sleep flag: set writes true, reset writes false, and isSleep defaults to false.
     */
    public static void setSleepNotification(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.ALREADY_SLEEP, true).apply();
    }

    public static void resetSleepNotification(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.ALREADY_SLEEP, false).apply();
    }

    public static boolean isSleep(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(MessageConstants.ALREADY_SLEEP, false);
    }

    /**
     * Food unit id read by addOngoingNotification. The default 0 is used until setFoodUnit runs.
     */
    public static void setFoodUnit(Context context, int food_unit) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(MessageConstants.FOOD_UNIT, food_unit).apply();
    }

    public static int getFoodUnit(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(MessageConstants.FOOD_UNIT, 0);
    }

    /**
     * Daily water goal, with 2400 returned when it was never set.
     */
    public static void setWaterGoal(Context context, int ml) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(MessageConstants.GOAL_WATER, ml).apply();
    }

    public static int getWaterGoal(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(MessageConstants.GOAL_WATER, 2400);
    }

    /**
     * Schedules the daily sleep-confirm broadcast to EventReceiver. It builds the same
     * PendingIntent identity that setNotificationTime uses for the sleep-confirm type.
     */
    public static void setSleepTime(Context context, int hour_24, int min) {
        Intent intent = new Intent(context, EventReceiver.class);
        intent.setAction(MessageConstants.NOTIFICATION_SHOW_SLEEP_CONFIRM);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour_24);
        calendar.set(Calendar.MINUTE, min);
        // The start is the next occurrence of the given hour and minute, with the current seconds
        // kept: today, or tomorrow once that time has passed. Request code 0 and this action
        // identify the alarm, so a second call replaces the earlier alarm.
        // setNotificationTime with type 0 builds the same PendingIntent. The repeat is inexact, so
        // delivery can drift within the day.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * Avatar index read by addOngoingNotification. The default comes from
     * MessageConstants.DEFAULT_HEAD_INDEX.
     */
    public static void setHeadIndex(Context context, int index) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(MessageConstants.PROFILE_HEAD_INDEX, index).apply();
    }

    public static int getHeadIndex(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(MessageConstants.PROFILE_HEAD_INDEX, MessageConstants.DEFAULT_HEAD_INDEX);
    }

    /**
     * Schedules a daily inexact broadcast to EventReceiver for one reminder type. Every type uses
     * request code 0, so the action keeps the alarms apart. Calling again with the same type
     * replaces that type's alarm, and a different type adds its own. An unknown type leaves the
     * intent without an action, which makes one more distinct alarm.
     */
    public static void setNotificationTime(Context context, int type, int hour_24, int min) {
        Intent intent = new Intent(context, EventReceiver.class);
        switch (type) {
            case MessageConstants.SLEEP_CONFIRM_NOTIFICATION:
                intent.setAction(MessageConstants.NOTIFICATION_SHOW_SLEEP_CONFIRM);
                break;
            case MessageConstants.WATER_NOTIFICATION:
                intent.setAction(MessageConstants.NOTIFICATION_SHOW_WATER_REMINDER);
                break;
            case MessageConstants.WEIGHT_NOTIFICATION:
                intent.setAction(MessageConstants.NOTIFICATION_SHOW_WEIGHT_REMINDER);
                break;
            case MessageConstants.MEDICINE_NOTIFICATION:
                intent.setAction(MessageConstants.NOTIFICATION_SHOW_MEDICINE_REMINDER);
                break;
            default:
                break;
        }

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour_24);
        calendar.set(Calendar.MINUTE, min);
        // A time already past today starts tomorrow, so the reminder does not fire at once.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * Looks up a display name for a phone number in the contacts provider. The number comes back
     * unchanged when READ_CONTACTS is not granted, when the query returns no cursor, or when no
     * contact matches. Otherwise the first match's name is returned.
     */
    public static String queryContactName(Context context, String phoneNumber){
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));
            Cursor cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
            if (cursor != null) {
                String result;
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                } else {
                    result = phoneNumber;
                }
                cursor.close();
                phoneNumber = result;
            }
        }
        return phoneNumber;
    }

    public static void registerContentObservers(Context context, StepContentObserver stepContentObserver){
        Uri stepUri = Uri.parse("content://sms");

        context.getContentResolver().registerContentObserver(
                stepUri, true, stepContentObserver);
    }

    public static void unregisterContentObservers(Context context, StepContentObserver stepContentObserver){
        context.getContentResolver().unregisterContentObserver(stepContentObserver);
    }

    /**
     * Returns null when the package is not installed, because NameNotFoundException is swallowed,
     * so callers must handle null. getAppIcon below behaves the same way.
     */
    public static String getAppName(Context context, String packageName) {
        String appName = null;
        try {
            appName = (String) context.getPackageManager().getApplicationLabel(
                    context.getPackageManager().getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException e) { }

        return appName;
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable drawable = null;
        try {
            drawable = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) { }
        return drawable;
    }

    /**
     * Returns a BitmapDrawable's own bitmap as is. Other drawables are drawn into a new bitmap of
     * their intrinsic size, using 1 when a size is zero or negative, as it is for drawables
     * without an intrinsic size. The RGB_565 config stores no alpha channel, so the drawable's
     * transparency is not kept.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Saves a PNG of each launcher app's icon into the private imageDir folder, named
     * package-versionCode.png, for example pkg-42.png. A file that already exists under that name
     * is skipped, so an icon is redrawn only when the app's version code changes. Missing packages
     * and OutOfMemoryError are logged per app, so one failure does not stop the loop.
     */
    public static void cacheAppIcon(Context context){
        Log.i(TAG, "cacheAppIcon Start");
        String allAppStr = getPackageName(context);
        // getPackageName ends each entry with ";", and split drops trailing empty strings. An
        // empty list still yields one empty element, which the isEmpty check skips.
        String[] allApp = allAppStr.split(";");

        for(String app : allApp){
            Log.i(TAG, "cacheAppIcon :" + app);
            if(app != null && !app.isEmpty()) {
                try {
                    PackageInfo pI = context.getPackageManager().getPackageInfo(app, 0);
                    int appVersion = pI.versionCode;
                    String filename = app + "-" + appVersion + ".png";
                    String strPath = isExistSaveToInternalStorage(context, filename);
                    if (strPath == null) {
                        Drawable icon = context.getPackageManager().getApplicationIcon(app);
                        Bitmap bitmap = drawableToBitmap(icon);
                        saveToInternalStorage(context, bitmap, filename);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Log.e(TAG, "cacheAppIcon OutOfMemoryError:" + e);
                }
            }
        }
        Log.i(TAG, "cacheAppIcon End");
    }

    /**
     * Returns the absolute path of a file in the private imageDir folder, or null when the file
     * does not exist. cacheAppIcon uses that null as the cue to write the file.
     */
    public static String isExistSaveToInternalStorage(Context context, String filename) {
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        String mypath = null;
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File myFile = new File(directory, filename);
        if(myFile.exists()){
            mypath = myFile.getAbsolutePath();
        }
        return mypath;
    }

    /**
     * Writes the bitmap as PNG into imageDir and returns its path. The name is split on "-" to get
     * the package part, and every file whose name starts with that part is deleted first, so only
     * the newest version of that icon remains. A name with no "-" throws
     * ArrayIndexOutOfBoundsException at the log line. If the write fails, the exception is printed
     * and the path is still returned.
     */
    public static String saveToInternalStorage(Context context, Bitmap bitmapImage, String filename) {
        // path to <app data dir>/app_imageDir
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // Remove older cached icons of the same package
        String[] removeVersion = filename.split("-");
        Log.i(TAG, "saveToInternalStorage pkgname:" + removeVersion[0] + " " + removeVersion[1]);
        if(removeVersion[0] != null) {
            for (File f : directory.listFiles()) {
                if (f.getName().startsWith(removeVersion[0])) {
                    Log.i(TAG, "saveToInternalStorage delete old:" + f.getName());
                    f.delete();
                }
            }
        }
        File mypath = new File(directory, filename);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mypath.getAbsolutePath();
    }

    /**
     * Emits a device event to the React Native JavaScript side. The context is cast to
     * MainApplication, so any other context type throws ClassCastException; pass the application
     * context. While the React context is missing or has no active catalyst instance, the event is
     * dropped without an error.
     */
    public static void sendEventToJS(Context context, String eventName, @Nullable WritableMap params) {
        ReactContext reactContext = ((MainApplication)context).getReactContext();
        Log.i(TAG, "reactContext:" + reactContext);
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * Scans the running services for a matching class name. From API 26, getRunningServices
     * returns only the caller's own services, so the check holds only for services of this app.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts how many of the given status bar notifications belong to pkgName. An empty array
     * gives 0.
     */
    public static int getNotificationInfo(final NotificationListenerService context, String pkgName, StatusBarNotification[] notifications) {
        int result = 0;
        for (StatusBarNotification sbn : notifications) {
            if (sbn.getPackageName().compareTo(pkgName) == 0) {
                result++;
            }
        }
        return result;
    }

    /**
     * Expects a two-element list with the newer snapshot at index 0 and the older one at 1. It
     * collects the ids pkgName had in the old snapshot and returns true when any new notification
     * of that package carries one of them. For old ids {3, 5} and new ids {5, 7} the result is
     * true; for new ids {7} it is false.
     */
    public static boolean isNotificationModified(final NotificationListenerService context, String pkgName, List<StatusBarNotification[]> notifications) {
        boolean result = false;
        List<Integer> id = new ArrayList<Integer>();
        StatusBarNotification[] newNotifications = notifications.get(0);
        StatusBarNotification[] oldNotifications = notifications.get(1);

        Log.d(TAG, "newNotifications:" + newNotifications.toString());
        Log.d(TAG, "oldNotifications:" + oldNotifications.toString());

        for (StatusBarNotification sbn : oldNotifications) {
            if (sbn.getPackageName().compareTo(pkgName) == 0) {
                id.add(sbn.getId());
            }
        }

        for (StatusBarNotification sbn : newNotifications) {
            if (sbn.getPackageName().compareTo(pkgName) == 0 && id.contains(sbn.getId())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Strips Unicode direction controls that can wrap names and numbers: U+200E (left-to-right
     * mark) and U+202A to U+202E (embedding, pop and override marks). It also strips U+202F, the
     * narrow no-break space. A null input returns a single space rather than null.
     */
    public static String trimSpecialChar(String string) {
        if(string == null)
            return " ";
        else
            return string.replaceAll("\\u200e", "")
                .replaceAll("\\u202f", "")
                .replaceAll("\\u202a", "")
                .replaceAll("\\u202b", "")
                .replaceAll("\\u202c", "")
                .replaceAll("\\u202d", "")
                .replaceAll("\\u202e", "");
    }

    /**
     * Starts NListenerService through MyService.startService, then binds to it with
     * BIND_AUTO_CREATE. The connection callback only logs the connect.
     */
    public static void startNotificationServer(Context context) {
        Intent intent = new Intent(context, NListenerService.class);
        MyService.startService(context, intent);
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Walks up the superclasses of a RemoteViews subclass until it reaches RemoteViews itself. The
     * bound on clazz makes RemoteViews an ancestor, so the loop ends. The lookups below use
     * getDeclaredField, which sees only fields declared on the exact class passed, so they need
     * this result.
     */
    public static Class getRemoteViewsClass(Class<? extends RemoteViews> clazz) {
        Class remoteViewsClass;
        if (clazz.equals(RemoteViews.class)) {
            // No need to traverse to class hierarchy since there is none.
            remoteViewsClass = clazz;
        } else {
            // This class is likely RemoteViews subclass. Traverse class hierarchy until
            // RemoteViews is found.
            Class<?> clazzSuperClass = clazz.getSuperclass();
            while (!clazzSuperClass.equals(RemoteViews.class)) {
                clazzSuperClass = clazzSuperClass.getSuperclass();
            }
            remoteViewsClass = clazzSuperClass;
        }
        return remoteViewsClass;
    }

    /**
     * Reads the ApplicationInfo that a RemoteViews carries. From API 21 it reads the private
     * mApplication field directly; earlier releases read the mPackage name and resolve it through
     * PackageManager. Any failure is logged and yields null. Pass the class from
     * getRemoteViewsClass, because a subclass does not declare these fields.
     */
    @Nullable
    public static ApplicationInfo getApplicationInfo(final Context context, final RemoteViews remoteViews, Class<? extends RemoteViews> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getApplicationInfoLollipop(remoteViews, clazz);
        } else {
            return getApplicationInfoDefault(context, remoteViews, clazz);
        }
    }

    @Nullable
    private static ApplicationInfo getApplicationInfoLollipop(final RemoteViews remoteViews, Class<? extends RemoteViews> clazz) {
        final ApplicationInfo applicationInfo;
        try {
            final Field applicationField = clazz.getDeclaredField("mApplication");
            applicationField.setAccessible(true);
            applicationInfo = (ApplicationInfo) applicationField.get(remoteViews);
        } catch (final NoSuchFieldException e) {
            Log.e(TAG, "no such field: ", e);
            return null;
        } catch (final IllegalAccessException e) {
            Log.e(TAG, "cannot access to the field: ", e);
            return null;
        }
        return applicationInfo;
    }

    @Nullable
    private static ApplicationInfo getApplicationInfoDefault(final Context context, final RemoteViews remoteViews, Class<? extends RemoteViews> clazz) {
        final ApplicationInfo applicationInfo;
        try {
            final Field applicationField = clazz.getDeclaredField("mPackage");
            applicationField.setAccessible(true);
            final String pkg = (String) applicationField.get(remoteViews);
            final PackageManager pm = context.getPackageManager();
            applicationInfo = pm.getApplicationInfo(pkg, 0);
        } catch (final NoSuchFieldException e) {
            Log.e(TAG, "no such field: ", e);
            return null;
        } catch (final IllegalAccessException e) {
            Log.e(TAG, "cannot access to the field: ", e);
            return null;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no such package is installed: ", e);
            return null;
        }
        return applicationInfo;
    }

    /**
     * Runs the merge on a new thread so that it does not block the caller. The value passed is
     * eyestrainTime * 30 as text, so 4 becomes "120", along with the fixed first argument -10.
     */
    public static void insertEyestrainBatchData(final Context context, final int eyestrainTime) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                CustomizeType.HealthCurrentData.mergeData(context, -10, String.valueOf(eyestrainTime * 30));
            }
        });
        thread.start();
    }

    /**
     * Schedules a daily start of NListenerService with the SEND_NOTIFICATION_UV action. Seconds
     * and milliseconds are zeroed, and a time already past today starts tomorrow: 07:00 requested
     * at 09:30 first fires the next morning. The index is the request code, so each index is its
     * own alarm and reusing an index replaces it. From API 19 setRepeating is inexact.
     */
    public static void setupUVAlarm(Context context, int hour_24, int min, int index) {
        Calendar alarmStartTime = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        alarmStartTime.set(Calendar.HOUR_OF_DAY, hour_24);
        alarmStartTime.set(Calendar.MINUTE, min);
        alarmStartTime.set(Calendar.SECOND, 0);
        alarmStartTime.set(Calendar.MILLISECOND, 0);

        if (now.after(alarmStartTime)) {
            alarmStartTime.add(Calendar.DATE, 1);
        }

        Intent intent = new Intent(context, NListenerService.class);
        intent.setAction(MessageConstants.SEND_NOTIFICATION_UV);
        PendingIntent pi = PendingIntent.getService(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

        Log.d(TAG, "setupUVAlarm at: " + alarmStartTime.getTime());
    }

    /**
     * Crops a bitmap to the oval inscribed in its bounds. The oval is painted first, then SRC_IN
     * keeps the source bitmap only where the oval covers, leaving the rest transparent in the
     * ARGB_8888 output. The pixels argument is only the paint colour, and just its alpha matters
     * to the result. The input bitmap is recycled, so callers must not use it afterwards.
     */
    private static Bitmap getCircleBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = pixels;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        bitmap.recycle();
        return output;
    }

    /**
     * Step goal achieved flag, which onDateChanged clears each day. isAchievedGoal defaults to
     * false.
     */
    public static void setAchievedGoal(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.ALREADY_ACHIEVED_GOAL, true).apply();
    }

    public static void resetAchievedGoal(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.ALREADY_ACHIEVED_GOAL, false).apply();
    }

    public static boolean isAchievedGoal(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(MessageConstants.ALREADY_ACHIEVED_GOAL, false);
    }

    /**
     * Water goal achieved flag, defaulting to false. onDateChanged does not reset it.
     */
    public static void setAchievedWaterGoal(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.ALREADY_ACHIEVED_WATER_GOAL, true).apply();
    }

    public static void resetAchievedWaterGoal(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.ALREADY_ACHIEVED_WATER_GOAL, false).apply();
    }

    public static boolean isAchievedWaterGoal(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(MessageConstants.ALREADY_ACHIEVED_WATER_GOAL, false);
    }

    /**
     * Stores the water reminder switch, time window and interval in one editor, so a single apply
     * writes all four together. Times are strings such as "8:00", and the interval is in minutes,
     * since setupWaterAlarm multiplies it by 60 * 1000.
     */
    public static void setWaterReminder(Context context, boolean enable, String starttime, String endTime, String interval) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(MessageConstants.WATER_ENABLE, enable);
        edit.putString(MessageConstants.WATER_START_TIME, starttime);
        edit.putString(MessageConstants.WATER_END_TIME, endTime);
        edit.putString(MessageConstants.WATER_INTERVAL, interval);
        edit.apply();
    }

    public static boolean isWaterReminderEnable(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(MessageConstants.WATER_ENABLE, false);
    }

    /**
     * Defaults used when nothing is stored: start "8:00", end "23:00" and an interval of "60"
     * minutes.
     */
    public static String getWaterStartTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(MessageConstants.WATER_START_TIME, "8:00");
    }

    public static String getWaterEndTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(MessageConstants.WATER_END_TIME, "23:00");
    }

    public static String getWaterInterval(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(MessageConstants.WATER_INTERVAL, "60");
    }

    /**
     * Arms one exact alarm for water reminders. With isPushNotification true, it schedules a
     * broadcast to RNPushNotificationPublisher that carries the notification fields as extras.
     * Otherwise it schedules the close-reminder broadcast to EventReceiver one minute after the
     * given time.
     */
    public static void setupWaterAlarm(Context context, int hour_24, int min, boolean isPushNotification) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi;
        Calendar alarmTime = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        Resources r = context.getResources();
        if(isPushNotification){
            String strInterval = getWaterInterval(context);
            // Converts the interval from minutes to milliseconds as a double: "60" gives 60 * 60 *
            // 1000 = 3,600,000, which is passed on as repeatTime. A non-numeric value throws
            // NumberFormatException.
            Double interval = Double.parseDouble(strInterval) * 60 * 1000;
            alarmTime.set(Calendar.HOUR_OF_DAY, hour_24);
            alarmTime.set(Calendar.MINUTE, min);
            alarmTime.set(Calendar.SECOND, 0);
            alarmTime.set(Calendar.MILLISECOND, 0);
            // This branch always moves the start to tomorrow at the given time, even when that
            // time is still ahead today.
            alarmTime.add(Calendar.DATE, 1);

            Intent intent = new Intent(context, RNPushNotificationPublisher.class);
            int notificationId = MessageConstants.WATER_NOTIFICATION_ID;
            intent.putExtra("id", String.valueOf(notificationId));
            intent.putExtra("autoCancel", false);
            intent.putExtra("title", r.getString(R.string.notification_water_title));
            intent.putExtra("message", "");
            intent.putExtra("color", "#52b7a2");
            intent.putExtra("largeIcon", "");
            intent.putExtra("smallIcon", "ic_water_white");
            intent.putExtra("fireDate", (double)alarmTime.getTimeInMillis());
            intent.putExtra("repeatType", "time");
            intent.putExtra("repeatTime", interval);

            // deleteWaterNotification rebuilds this PendingIntent, with request code
            // WATER_NOTIFICATION_ID and this target class, to cancel it. Extras are not part of
            // PendingIntent identity, so its bare intent still matches.
            pi = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            alarmTime.set(Calendar.HOUR_OF_DAY, hour_24);
            // Calendar is lenient, so min + 1 rolls over into the next hour: 22:59 becomes 23:00.
            alarmTime.set(Calendar.MINUTE, min + 1);
            alarmTime.set(Calendar.SECOND, 0);
            alarmTime.set(Calendar.MILLISECOND, 0);

            Intent intent = new Intent(context, EventReceiver.class);
            intent.setAction(MessageConstants.ACTION_CLOSE_WATER_NOTIFICATION);
            // When that time has already passed today, the alarm moves to tomorrow and the close
            // broadcast is sent at once, so the close handler runs now instead of a day later.
            if (now.after(alarmTime)) {
                alarmTime.add(Calendar.DATE, 1);
                context.sendBroadcast(intent);
            }

            pi = PendingIntent.getBroadcast(context, MessageConstants.WATER_ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // setExact is used from API 19 because set becomes inexact there. Older releases deliver
        // set at the exact time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            am.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pi);
        else
            am.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pi);

        Log.d(TAG, "setupWaterAlarm at: " + alarmTime.getTime());
    }

    /**
     * Cancels the alarm set by the non-push branch of setupWaterAlarm by rebuilding its
     * PendingIntent with the same target, action and request code.
     */
    public static void closeWaterAlarm(Context context) {
        Intent intent = new Intent(context, EventReceiver.class);
        intent.setAction(MessageConstants.ACTION_CLOSE_WATER_NOTIFICATION);
        PendingIntent pi = PendingIntent.getBroadcast(context, MessageConstants.WATER_ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        // The repeating reminder that the close handler armed stops too.
        deleteWaterNotification(context);
    }

    /**
     * Removes the water notification that is shown and cancels the publisher alarm scheduled by
     * the push branch of setupWaterAlarm.
     */
    public static void deleteWaterNotification(Context context) {
        Log.d(TAG, "call deleteWaterNotification");
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(MessageConstants.WATER_NOTIFICATION_ID);

        Intent notificationIntent = new Intent(context, RNPushNotificationPublisher.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, MessageConstants.WATER_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Removes the ongoing entry. The next addOngoingNotification call posts it again.
     */
    public static void deleteOngoingNotification(Context context) {
        Log.d(TAG, "call deleteOngoingNotification");
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(MessageConstants.ONGOING_NOTIFICATION_ID);
    }

    public static void deleteEyestrainNotification(Context context) {
        Log.d(TAG, "call deleteEyestrainNotification");
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(MessageConstants.EYESTRAIN_NOTIFICATION_ID);
    }

    public static void deleteUVNotification(Context context) {
        Log.d(TAG, "call deleteUVNotification");
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(MessageConstants.UV_NOTIFICATION_ID);
    }

    /**
     * Treats the device as paired whenever SPDbTool returns a stored address, and as unpaired only
     * when it returns null.
     */
    public static boolean isPaired(Context context)
    {
        boolean paired = true;
        String BluetoothDeviceAddress = SPDbTool.BLEAddressSP.getBLEAddressSP(context);
        if (BluetoothDeviceAddress == null) {
            Log.d(TAG, "Device is Not Paired!");
            paired = false;
        }
        return paired;
    }

    /**
     * Daily reset: eyestrain time goes to 0 and the step goal flag to false. If the ongoing
     * notification is enabled, it is reposted with zero steps and calories, which also resets the
     * cached static values.
     */
    public static void onDateChanged(Context context){
        NotificationUtils.setEyestrainTime(context, 0);
        NotificationUtils.resetAchievedGoal(context);
        if(NotificationUtils.isEnableOngoing(context))
            NotificationUtils.addOngoingNotification(context, "0", "0");
    }

    /**
     * Builds a ";"-terminated list of enabled launcher app packages, such as
     * "com.android.phone;pkg.a;pkg.b;". The set is seeded with three blocked packages and records
     * each name it adds, so blocked and duplicate packages are skipped. "com.android.phone;" is
     * put in front unless MessageListenerModule.PHONE_CALL_KEY ended up in the set.
     */
    public static String getPackageName(Context context) {
        String totalApp = "";
        Set<String> packageNameSet = new HashSet<String>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        //Black List
        packageNameSet.add("com.android.dialer");
        packageNameSet.add("com.android.incallui");
        packageNameSet.add("com.galdador.android.liquidlife");
        for (ResolveInfo info : pkgAppsList) {
            if(info != null) {
                ApplicationInfo ainfo = info.activityInfo.applicationInfo;
                if (ainfo != null && ainfo.enabled){
                    if(!packageNameSet.contains(ainfo.packageName)) {
                        packageNameSet.add(ainfo.packageName);
                        String appName = ainfo.packageName + ";";
                        totalApp += appName;
                    }
                }
            }
        }

        if(!packageNameSet.contains(MessageListenerModule.PHONE_CALL_KEY)){
            String appName = "com.android.phone;";
            totalApp = appName + totalApp;
        }

        return totalApp;
    }

    /**
     * Controls whether the ongoing notification shows the connected icon rather than the
     * disconnected one. It is read on each addOngoingNotification call and is false by default.
     */
    public static void setConnectIcon(Context context, boolean isShow) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.SHOW_CONNECT_ICON, isShow).apply();
    }

    public static boolean isShowConnectIcon(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(MessageConstants.SHOW_CONNECT_ICON, false);
    }

    /**
     * FCM listener status, false when it was never written.
     */
    public static boolean getFCMListenerStatus(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(MessageConstants.FCM_LISTENER_STATUS, false);
    }

    public static void setFCMListenerStatus(Context context, boolean status) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.FCM_LISTENER_STATUS, status).apply();
    }

    /**
     * Group notification flag, false when it was never written.
     */
    public static void setGroupNotification(Context context, boolean send) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(MessageConstants.SEND_GROUP_NOTIFICATION, send).apply();
    }

    public static boolean getGroupNotification(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(MessageConstants.SEND_GROUP_NOTIFICATION, false);
    }

    /**
     * Reads the token stored under SharedPrefHelper.KEY_FCM_TOKEN in the default preferences.
     */
    public static String getFCMToken(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(SharedPrefHelper.KEY_FCM_TOKEN, "");
    }
}
