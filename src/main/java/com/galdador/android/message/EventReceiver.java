/*
 * Reacts to system, telephony, Bluetooth health and app-defined broadcasts and turns them into
 * notification work, either through NotificationUtils or by starting NListenerService with an
 * action. State lives in static fields, so call-tracking flags, the last step and calorie values
 * and the latest Context persist across separate onReceive calls. Screen events drive three
 * Handler timers: a repeating eyestrain tick while the screen is on, a delayed sleep marker after
 * screen-off and a delayed wake-up check after a screen-on that follows sleep. Branches compare
 * the action with constants, first match wins.
 */
package com.galdador.android.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galdador.android.liquidlife.MainActivity;
import com.galdador.android.liquidlife.MyBroadcastReceiver;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.ble.BleConstants;
import com.galdador.android.liquidlife.ble.CustomizeType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EventReceiver extends MyBroadcastReceiver {
    private static final String TAG = "EventReceiver";

    private static boolean incomingFlag = false;
    private static String incoming_number = null;
    /**
     * Remembers whether the last handled screen event was on, so a repeated on or off broadcast is
     * ignored.
     */
    private static boolean screenOnFlag = false;

    /**
     * Replaced at the start of every onReceive, so the static runnables use the Context of the
     * latest broadcast; it is null until the first one arrives.
     */
    private static Context mContext = null;
    /**
     * Last steps and calories from a health-current broadcast, kept as strings for the ongoing
     * notification; both read "0" until the first update.
     */
    private static String mSteps = "0";
    private static String mCalories = "0";
    /**
     * ring means an incoming-call notification was sent and the call is not yet resolved;
     * callReceived means the call went off-hook. Together they tell a missed call from an answered
     * one.
     */
    private static boolean ring = false;
    private static boolean callReceived = false;


    /**
     * new Handler() binds each Handler to the Looper of the thread that first loads this class,
     * and that thread must have a Looper or construction throws.
     */
    static Handler eyestrain_handler = new Handler();
    static Handler wakeup_handler = new Handler();
    static Handler sleep_handler = new Handler();

    @Override
    public String[] actions() {
        return new String[] {
                Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_SCREEN_ON,
                MessageConstants.NOTIFICATION_SCREEN_ON_EVENT,
                Intent.ACTION_BOOT_COMPLETED,
                MessageConstants.LAUNCH_NOTIFICATION_SERVICE,
                Intent.ACTION_DATE_CHANGED,
                MessageConstants.NOTIFICATION_SLEEP_TIME,
                BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE,
                MessageConstants.NOTIFICATION_SHOW_SLEEP_CONFIRM,
                MessageConstants.NOTIFICATION_SHOW_REACH_GOAL,
                MessageConstants.REFRESH_ONGOING_NOTIFICATION,
                MessageConstants.ACTION_DISMISS_NOTIFICATION,
                MessageConstants.ACTION_CLOSE_WATER_NOTIFICATION,
                Intent.ACTION_USER_PRESENT,
                BleConstants.ACTION_BLE_HEALTHCURRENT_CHANGE,
                Intent.ACTION_PACKAGE_ADDED,
                BleConstants.ACTION_GATT_SERVICES_DISCOVERED,
                BleConstants.ACTION_GATT_DISCONNECTED,
        };
    }

    /**
     * Runs once, WAKEUP_TIME after a screen-on that ends sleep; it sends the weather notification
     * only when NotificationUtils reports it has not been sent.
     */
    static Runnable mWakeUpNotification = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "WakeUp Notification");
            if (!NotificationUtils.isSendWeatherNotification(mContext)) {
                NotificationUtils.setWeatherNotification(mContext);
            }
        }
    };

    /**
     * Self-rescheduling eyestrain tick: while the screen stays on it runs every EYESTRAIN_TIME and
     * counts its runs since the last screen-on.
     */
    static Runnable mEyestrainNotification = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Eyestrain Notification");
            boolean isEnableEyestrain = NotificationUtils.isEnableEyestrain(mContext);
            int count = NotificationUtils.getShowEyestrain(mContext);
            count ++;
            NotificationUtils.setShowEyestrain(mContext, count);
            // Only the first and third tick show the notification, and only when it is enabled.
            // Example: ticks after 1, 2, 3 and 4 intervals give counts 1, 2, 3 and 4, so
            // notifications appear after the first and third intervals and never after that.
            if ((count == 1 || count == 3) && isEnableEyestrain) {
                NotificationUtils.addEyestrainNotification(mContext);
            }

            // A separate counter that screen-on does not reset here; its incremented value is both
            // saved and recorded as batch data.
            int times = NotificationUtils.getEyestrainTime(mContext);
            NotificationUtils.setEyestrainTime(mContext, times + 1);
            // The repost below keeps the chain alive until a screen-off or screen-on calls
            // removeCallbacks.
            NotificationUtils.insertEyestrainBatchData(mContext, times + 1);
            // repeat every 30 minutes
            eyestrain_handler.postDelayed(mEyestrainNotification, MessageConstants.EYESTRAIN_TIME);
        }
    };

    /**
     * Fires ALREADY_SLEEP_TIME after a screen-off unless a screen-on cancels it first; its only
     * effect is to cancel a pending wake-up check.
     */
    static Runnable mSleepNotification = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Sleep Notification");
            wakeup_handler.removeCallbacks(mWakeUpNotification);
        }
    };
    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before any branch so every branch and every runnable posted below sees this
        // Context.
        mContext = context;
        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Call states arrive as separate broadcasts, so the static flags link them. Ringing
            // then idle is a missed call; ringing, off-hook, then idle is an answered call.
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    incomingFlag = true;
                    Date callStartTime = new Date();
                    // Example: a call ringing at 21:05:07 gives a start time ending in "T210507".
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                    String strCallStartTime = sdf.format(callStartTime);
                    incoming_number = intent.getStringExtra("incoming_number");
                    Log.i(TAG, "RINGING :" + incoming_number);
                    Log.i(TAG, "CallStartTime :" + strCallStartTime);
                    // A null number sends nothing and leaves ring false, so the later IDLE reports
                    // no missed call. ring also keeps repeated RINGING broadcasts from sending the
                    // notification twice.
                    if (incoming_number != null && !ring) {
                        Log.i(TAG, "RINGING......");
                        sendIncallNotification(context, incoming_number, strCallStartTime);
                        ring = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(TAG, "ring :" + ring);
                    Log.i(TAG, "callReceived :" + callReceived);
                    //when ring missed call
                    if (ring && !callReceived){
                        // Sends the calling-change notification first, then the missed-call one,
                        // and clears ring so the next call starts fresh.
                        ring = false;
                        Log.i(TAG, "MISSED CALL......");
                        sendCallingChangeNotification(context);
                        sendMissedCallNotification(context);
                    }
                    // Cleared on every IDLE so the next call's OFFHOOK counts as new.
                    callReceived = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Only the first OFFHOOK of a call sends the calling-change notification, and
                    // clearing ring stops the next IDLE from reporting a missed call. An outgoing
                    // call, with no ring before it, also takes this path.
                    if (!callReceived){
                        Log.i(TAG, "RECEIVED......");
                        ring = false;
                        sendCallingChangeNotification(context);
                    }
                    callReceived = true;
                    break;
            }
        } else if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            Log.i(TAG, "Receive a new message");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Log.i(TAG, "SMS bundle != null");
                try {
                    // Each entry is one PDU; a missing "pdus" extra throws, and the catch below
                    // logs it.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    final SmsMessage[] msgs = new SmsMessage[pdus.length];
                    // 12-hour time with an AM/PM marker, for example 14:05 formats as "02:05 PM".
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                    Calendar calendar = Calendar.getInstance();
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String number = msgs[i].getOriginatingAddress();// 取得 傳送者
                        String data = msgs[i].getMessageBody();// 取得 文字內容

                        calendar.setTimeInMillis(msgs[i].getTimestampMillis());
                        String dateformat = sdf.format(calendar.getTime());

                    }
                } catch (Exception e) {
                    Log.d("Exception caught", e.getMessage());
                }
            }
        } else if (intent.getAction().equals(CalendarContract.ACTION_EVENT_REMINDER)) {
            Log.i(TAG, "Receive a calendar event");
            Uri uri = intent.getData();
            // The last path segment of the reminder URI is used as the alarm time matched against
            // ALARM_TIME.
            String alertTime = uri.getLastPathSegment();
            String selection = CalendarContract.CalendarAlerts.ALARM_TIME + "=?";
            String[] projection = new String[] {
                    CalendarContract.CalendarAlerts.EVENT_ID,
                    CalendarContract.CalendarAlerts.CALENDAR_DISPLAY_NAME,
                    CalendarContract.CalendarAlerts.DESCRIPTION,
                    CalendarContract.CalendarAlerts.BEGIN,
                    CalendarContract.CalendarAlerts.EVENT_LOCATION

            };
            Log.i(TAG, "alertTime:" + alertTime);
            try {
                // The column indices read below follow the projection order: 0 event id, 1
                // calendar display name, 2 description, 3 begin, 4 location.
                Cursor cursor = context.getContentResolver()
                        .query(CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE,
                                projection, selection, new String[]{alertTime}, null);

                String title = "";
                String content = "";
                String location = "";
                if (cursor != null) {
                    // When several alerts share the alarm time, each row overwrites the previous
                    // values, so the last row's values are kept.
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        title = cursor.getString(1);
                        content = cursor.getString(2);
                        long starttimeMillis = cursor.getLong(3);
                        Date dStart = new Date(starttimeMillis);
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                        String starttime = sdf.format(dStart);
                        location = cursor.getString(4);
                    }
                    cursor.close();
                }

            } catch (Exception e) {
                Log.d("Exception caught", e.getMessage());
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // Acts only on the first screen-off after a screen-on. It removes the eyestrain
            // notification, stops the eyestrain and wake-up timers and starts the sleep timer.
            if (screenOnFlag) {
                Log.i(TAG, "Receive Screen Off");
                screenOnFlag = false;
                NotificationUtils.deleteEyestrainNotification(mContext);
                eyestrain_handler.removeCallbacks(mEyestrainNotification);
                wakeup_handler.removeCallbacks(mWakeUpNotification);
                // treat 3 hours of screen off as sleep
                sleep_handler.postDelayed(mSleepNotification, MessageConstants.ALREADY_SLEEP_TIME);
            }

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(MessageConstants.NOTIFICATION_SCREEN_ON_EVENT)) {
            // Acts only on the first screen-on after a screen-off; the custom screen-on event
            // takes the same path.
            if (!screenOnFlag) {
                Log.i(TAG, "Receive Screen On");
                screenOnFlag = true;
                // Reset before the first tick so the eyestrain count starts at 1 for this
                // screen-on.
                NotificationUtils.setShowEyestrain(mContext, 0);
                // Removing before posting keeps a single eyestrain chain even if an earlier one is
                // still queued.
                eyestrain_handler.removeCallbacks(mEyestrainNotification);
                eyestrain_handler.postDelayed(mEyestrainNotification, MessageConstants.EYESTRAIN_TIME);
                // A screen-on before ALREADY_SLEEP_TIME has passed cancels the pending sleep
                // runnable.
                sleep_handler.removeCallbacks(mSleepNotification);
                // Only when NotificationUtils reports sleep does this reset the sleep state, set
                // the sleep time to the confirm hour and minute, and restart the single wake-up
                // timer.
                if (NotificationUtils.isSleep(mContext)) {
                    Log.i(TAG, "Enter wake up flow");
                    NotificationUtils.resetSleepNotification(mContext);
                    NotificationUtils.setSleepTime(context, MessageConstants.SLEEP_CONFIRM_TIME_HR, MessageConstants.SLEEP_CONFIRM_TIME_MIN);
                    wakeup_handler.removeCallbacks(mWakeUpNotification);
                    wakeup_handler.postDelayed(mWakeUpNotification, MessageConstants.WAKEUP_TIME);
                }

            }

        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i(TAG, "Receive Boot completed");
            // After boot, registers six UV alarms with different hour arguments, then starts
            // NListenerService.
            NotificationUtils.setupUVAlarm(mContext, 6, 15, 1);
            NotificationUtils.setupUVAlarm(mContext, 8, 15, 2);
            NotificationUtils.setupUVAlarm(mContext, 11, 15, 3);
            NotificationUtils.setupUVAlarm(mContext, 15, 15, 4);
            NotificationUtils.setupUVAlarm(mContext, 17, 15, 5);
            NotificationUtils.setupUVAlarm(mContext, 20, 15, 6);
            MyService.startService(mContext, new Intent(mContext, NListenerService.class));
        } else if (intent.getAction().equals(MessageConstants.LAUNCH_NOTIFICATION_SERVICE)) {
            Log.i(TAG, "Receive launch notification service");
            MyService.startService(context, new Intent(context, NListenerService.class));
        } else if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
            Log.i(TAG, "Receive Date changed");
        } else if (intent.getAction().equals(MessageConstants.NOTIFICATION_SLEEP_TIME)) {
            Log.i(TAG, "Receive Sleep time");
        } else if (intent.getAction().equals(BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE)) {
            Log.i(TAG, "Receive Health data changed");
            Bundle data = intent.getExtras();
            // Only the update-icon health id redraws the ongoing notification, using the cached
            // steps and calories, and only when that notification is enabled.
            int healthId = data.getInt(BleConstants.EXTRA_DATA_HEALTHDATA_HEALTHID);
            if (healthId == MessageConstants.HEALTH_DATA_ID_UPDATE_ICON && NotificationUtils.isEnableOngoing(mContext)) {
                NotificationUtils.addOngoingNotification(mContext, mSteps, mCalories);
            }
        } else if (intent.getAction().equals(MessageConstants.NOTIFICATION_SHOW_SLEEP_CONFIRM)) {
            Log.i(TAG, "receive Show sleep confirm");
        } else if (intent.getAction().equals(MessageConstants.NOTIFICATION_SHOW_REACH_GOAL)) {
            Log.i(TAG, "receive Show reach goal");

        } else if (intent.getAction().equals(MessageConstants.REFRESH_ONGOING_NOTIFICATION)) {
            Log.i(TAG, "refresh ongoing notification");
            if (NotificationUtils.isEnableOngoing(mContext)) {
                NotificationUtils.addOngoingNotification(mContext, mSteps, mCalories);
            }
        } else if (intent.getAction().equals(MessageConstants.ACTION_DISMISS_NOTIFICATION)) {
            Log.i(TAG, "find my phone dismiss notification");
            NotificationUtils.deleteFindMyPhoneNotification(mContext);
            //open app
            Intent launchIntent = new Intent(mContext, MainActivity.class);
            launchIntent.putExtra("NotificationMessage", MessageConstants.NOTIFICATION_DASHBOARD);
            // A Context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(launchIntent);
        } else if (intent.getAction().equals(MessageConstants.ACTION_CLOSE_WATER_NOTIFICATION)) {
            Log.i(TAG, "close water notification");
            NotificationUtils.deleteWaterNotification(mContext);

            // setup water notification
            String startTime = NotificationUtils.getWaterStartTime(mContext);
            // Splits the stored start time at the first colon. Example: "08:30" gives index 2,
            // hour "08" parsed to 8 and minute "30" parsed to 30. A string with no colon makes
            // substring throw.
            int index = startTime.indexOf(":");
            String strHour = startTime.substring(0, index);
            String strMin = startTime.substring(index + 1, startTime.length());
            NotificationUtils.setupWaterAlarm(mContext, Integer.parseInt(strHour), Integer.parseInt(strMin), true);
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Log.i(TAG, "find my phone dismiss notification");
            NotificationUtils.deleteFindMyPhoneNotification(mContext);
        } else if (intent.getAction().equals(BleConstants.ACTION_BLE_HEALTHCURRENT_CHANGE)) {
            Bundle data = intent.getExtras();
            CustomizeType.HealthCurrentData current_data = (CustomizeType.HealthCurrentData)data.getSerializable(BleConstants.EXTRA_DATA_HEALTHDATA_CURRENT);
            // Caches the new totals for later ongoing-notification redraws; toReactMap is built
            // once for each value read.
            mSteps = String.valueOf(current_data.toReactMap().getInt("steps"));
            mCalories = String.valueOf(current_data.toReactMap().getInt("calorie"));
            int totalWater = current_data.toReactMap().getInt("water");

            boolean isEnableOngoing = NotificationUtils.isEnableOngoing(mContext);
            Log.i(TAG, "update steps notification totalSteps:" + mSteps);
            Log.i(TAG, "update calories notification totalCalories:" + mCalories);
            Log.i(TAG, "update water notification totalWater:" + totalWater);
            // Goal checks run only when achievement notifications are enabled; the ongoing update
            // below runs either way.
            if (NotificationUtils.isEnableAchieved(mContext)) {
                int goalWater = NotificationUtils.getWaterGoal(mContext);
                String strSteps = NotificationUtils.getStepsGoal(mContext);
                // Falls back to 1 when the stored goal is not a number, so any step count of 1 or
                // more reaches it.
                int goal_steps = 1;
                try {
                    goal_steps = Integer.valueOf(strSteps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "update water notification goalWater:" + goalWater);
                Log.i(TAG, "update steps notification goalSteps:" + goal_steps);
                // Notifies once per crossing: the flag blocks repeats while the total stays at or
                // above the goal, and dropping below resets it so a later crossing notifies again.
                if (totalWater >= goalWater) {
                    if (!NotificationUtils.isAchievedWaterGoal(mContext)) {
                        NotificationUtils.setAchievedWaterGoal(mContext);
                        NotificationUtils.addAchievedWaterNotification(mContext);
                    }
                } else {
                    if (NotificationUtils.isAchievedWaterGoal(mContext))
                        NotificationUtils.resetAchievedWaterGoal(mContext);
                }
                // The same once-per-crossing rule applies to steps, except that the notification
                // is added before the flag is set; mSteps is parsed back from the string cached
                // above.
                if (Integer.parseInt(mSteps) >= goal_steps) {
                    if (!NotificationUtils.isAchievedGoal(mContext)) {
                        NotificationUtils.addAchievedNotification(mContext);
                        NotificationUtils.setAchievedGoal(mContext);
                    }
                } else {
                    if (NotificationUtils.isAchievedGoal(mContext))
                        NotificationUtils.resetAchievedGoal(mContext);
                }

            }

            if (isEnableOngoing) {
                NotificationUtils.addOngoingNotification(mContext, mSteps, mCalories);
            }

        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) || intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED)) {
            // Installs, removals and changes all send the same event to JS with no payload.
            NotificationUtils.sendEventToJS(mContext.getApplicationContext(), MessageConstants.PACKAGE_CHANGE_CALLBACK_EVENTNAME, null);
        } else if (intent.getAction().equals(BleConstants.ACTION_GATT_SERVICES_DISCOVERED)) {
            boolean isEnableOngoing = NotificationUtils.isEnableOngoing(mContext);
            // The connection state is stored before the redraw so the ongoing notification shows
            // the new icon; with the ongoing notification disabled, only the stored state changes.
            NotificationUtils.setConnectIcon(mContext, true);
            if (isEnableOngoing) {
                NotificationUtils.addOngoingNotification(mContext, mSteps, mCalories);
            }
        } else if (intent.getAction().equals(BleConstants.ACTION_GATT_DISCONNECTED)) {

            boolean isEnableOngoing = NotificationUtils.isEnableOngoing(mContext);
            // Same as the discovered case, with the icon set to disconnected.
            NotificationUtils.setConnectIcon(mContext, false);
            if (isEnableOngoing) {
                NotificationUtils.addOngoingNotification(mContext, mSteps, mCalories);
            }
        }
    }

    /**
     * Starts NListenerService with the call action, passing the caller number and the formatted
     * start time as extras.
     */
    private void sendIncallNotification(Context context, String phoneNumber, String startTime) {
        Intent incomingService = new Intent();
        Log.i(TAG, "sendIncallNotification phoneNumber=" + phoneNumber);
        incomingService.setClass(context, NListenerService.class);
        incomingService.setAction(MessageConstants.SEND_NOTIFICATION_CALL);
        incomingService.putExtra("startTime", startTime);
        incomingService.putExtra("phoneNumber", phoneNumber);
        MyService.startService(context, incomingService);
    }
    /**
     * Starts NListenerService with the calling-change action and no extras, and is used both for
     * an answered call and before a missed-call notice.
     */
    private void sendCallingChangeNotification(Context context) {
        Intent incomingService = new Intent();
        incomingService.setClass(context, NListenerService.class);
        incomingService.setAction(MessageConstants.SEND_NOTIFICATION_CALLINGCHANGE);
        MyService.startService(context, incomingService);
    }
    /**
     * Starts NListenerService with the missed-call action and no extras; it is sent after the
     * calling-change request.
     */
    private void sendMissedCallNotification(Context context) {
        Intent missedCallService = new Intent();
        missedCallService.setClass(context, NListenerService.class);
        missedCallService.setAction(MessageConstants.SEND_NOTIFICATION_MISSEDCALL);
        MyService.startService(context, missedCallService);
    }
}
