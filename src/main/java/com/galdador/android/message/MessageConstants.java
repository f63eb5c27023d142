/*
 * Holds the fixed keys, broadcast actions, times, ids and food codes shared by the notification
 * code, together with a small enum that maps integer tags to unmarshallers. Everything is a
 * compile-time constant, so callers read these fields directly and there is no state or call order
 * to keep. The string constants fall into event names, preference keys and intent action names.
 * Related values pair up by name, such as the food codes with their calorie values, and each UV
 * hour field with the UV minute field of the same number.
 */
package com.galdador.android.message;

import android.support.annotation.NonNull;

import com.amazonaws.transform.Unmarshaller;

public class MessageConstants {
    /**
     * A static final boolean, so any branch on it is settled at compile time.
     */
    public static final boolean MESSAGE_DEBUG_MODE = true;

    public static final String GET_REMOTE_NOTIFICATION_MESSAGE = "getRemoteNotificationMessage";
    public static final String GET_NOTIFICATION_MESSAGE = "getNotificationMessage";
    public static final String NOTIFICATION_DASHBOARD = "NotificationDashboardPage";
    public static final String NOTIFICATION_ACTIVITY = "NotificationActivityPage";
    public static final String NOTIFICATION_GROUP = "NotificationGroupPage";
    public static final String NOTIFICATION_PROMOTION = "NotificationPromotion";
    public static final String NOTIFICATION_NOTICE = "NotificationNotice";
    public static final String WEATHER_NOTIFICATION = "WeatherNotification";
    public static final String EYESTRAIN_TIME_CHANGE_EVENTNAME = "onEyestrainTimeChange";
    public static final String EXTRA_DATA_EYESTRAIN_TIME_VALUE = "eyestrain_time_value";
    public static final String PACKAGE_CHANGE_CALLBACK_EVENTNAME = "onPackageChange";

    /**
     * Sleep state is kept as the strings "1" and "0", not as a boolean, so compare it with equals.
     */
    public static final String START_SLEEP = "1";
    public static final String STOP_SLEEP = "0";
    public static final String ALREADY_SLEEP = "AlreadySleep";
    /**
     * Durations are in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000, which still fits in an int.
     */
    public static final int ALREADY_SLEEP_TIME = 3 * 60 * 60 * 1000; //3 hrs
    public static final int WAKEUP_TIME = 3 * 60 * 1000; //3 min
    public static final int EYESTRAIN_TIME = 30 * 60 * 1000; //30 min

    /**
     * Food codes are strings, compared with equals, and each pairs with the CALORIES_ constant of
     * the same food; for example Popcorn "2" goes with 459.0.
     */
    public static final String Cola = "1";
    public static final String Popcorn = "2";
    public static final String Hamburger = "3";
    public static final String SoftServe = "0";

    public static final double CALORIES_COLA = 210.0;
    public static final double CALORIES_POPCORN = 459.0;
    public static final double CALORIES_HAMBURGER = 530.0;
    public static final double CALORIES_SOFTSERVE = 140.0;

    /**
     * This is the standard action string that Firebase Cloud Messaging uses for incoming messages.
     */
    public static final String SEND_NOTIFICATION_COMMON = "com.google.android.c2dm.intent.RECEIVE";
    public static final String FCM_LISTENER_STATUS = "FCMListenerStatus";

    //Common settings of notifications
    public static final String ENABLE_UV = "EnableUV";
    public static final String ENABLE_EYESTRAIN = "EnableEyestrain";
    public static final String ENABLE_ONGOING = "EnableOngoing";
    public static final String ENABLE_ACHIEVED = "EnableAchieved";
    public static final String GOAL_STEPS = "GoalSteps";
    /**
     * The default goal is a string, so it must be parsed before any step arithmetic.
     */
    public static final String DEFAULT_GOAL_STEPS = "10000";
    public static final String ALREADY_ACHIEVED_GOAL = "AlreadyAchievedGoal";
    public static final String ALREADY_ACHIEVED_WATER_GOAL = "AlreadyAchievedWaterGoal";
    public static final String EYESTRAIN_TIMES = "EyestrainTimes";
    public static final String PROFILE_HEAD_INDEX = "ProfileHeadIndex";
    public static final String FOOD_UNIT = "FoodUnit";
    public static final String SHOW_EYESTRAIN = "ShowEyestrainCount";
    public static final String SHOW_CONNECT_ICON = "ShowConnectIcon";
    /**
     * -1 keeps the default head index apart from any real zero-based index.
     */
    public static final int DEFAULT_HEAD_INDEX = -1;
    public static final int DEFAULT_EYESTRAIN_COUNT = 0;
    public static final int DEFAULT_EYESTRAIN_TIMES = 0;

    //SendNotification send broadcast name action
    public static final String SEND_NOTIFICATION_CALL = "com.galdador.android.notification.incomingcall";
    /**
     * Every broadcast action shares the com.galdador.android.notification prefix, and receivers
     * match on the full string.
     */
    public static final String SEND_NOTIFICATION_MISSEDCALL = "com.galdador.android.notification.missedcall";
    public static final String SEND_NOTIFICATION_CALLINGCHANGE = "com.galdador.android.notification.callingchange";
    public static final String SEND_NOTIFICATION_UV = "com.galdador.android.notification.uv";
    public static final String SEND_NOTIFICATION_EVENT = "com.galdador.android.notification.event";
    public static final String SEND_NOTIFICATION_SMS = "com.galdador.android.notification.sendsms";

    //Notification action
    public static final String NOTIFICATION_SLEEP_TIME = "com.galdador.android.notification.sleep_time";
    /**
     * These action strings must match exactly between the sender and any intent filter that
     * listens for them.
     */
    public static final String NOTIFICATION_SHOW_SLEEP_CONFIRM = "com.galdador.android.notification.show_sleep_confirm";
    public static final String ACTION_CLOSE_WATER_NOTIFICATION = "com.galdador.android.notification.action_close_water_notification";
    public static final String NOTIFICATION_SHOW_REACH_GOAL = "com.galdador.android.notification.show_reach_goal";
    public static final String NOTIFICATION_SHOW_WATER_REMINDER = "com.galdador.android.notification.water_reminder";
    public static final String NOTIFICATION_SHOW_WEIGHT_REMINDER = "com.galdador.android.notification.weight_reminder";
    public static final String NOTIFICATION_SHOW_MEDICINE_REMINDER = "com.galdador.android.notification.medicine_reminder";
    public static final String ACTION_DISMISS_NOTIFICATION = "com.galdador.android.notification.action_dismiss_notification";
    public static final String NOTIFICATION_SCREEN_ON_EVENT = "com.galdador.android.notification.notification_screen_on";
    public static final String LAUNCH_NOTIFICATION_SERVICE = "com.galdador.android.notification.launch_notification_service";
    public static final String REFRESH_ONGOING_NOTIFICATION = "com.galdador.android.notification.refresh_ongoing_notification";

    //Check time for each notification
    public static final int SLEEP_CONFIRM_TIME_HR = 11;
    /**
     * With the minute above, the sleep confirm check falls at 11:00.
     */
    public static final int SLEEP_CONFIRM_TIME_MIN = 0;
    /**
     * The UV hours pair with the minute fields of the same suffix, giving six checks at 06:15,
     * 08:15, 11:15, 15:15, 17:15 and 20:15.
     */
    public static final int UV_CONFIRM_TIME_HR1 = 6;
    public static final int UV_CONFIRM_TIME_HR2 = 8;
    public static final int UV_CONFIRM_TIME_HR3 = 11;
    public static final int UV_CONFIRM_TIME_HR4 = 15;
    public static final int UV_CONFIRM_TIME_HR5 = 17;
    public static final int UV_CONFIRM_TIME_HR6 = 20;
    public static final int UV_CONFIRM_TIME_MIN1 = 15;
    public static final int UV_CONFIRM_TIME_MIN2 = 15;
    public static final int UV_CONFIRM_TIME_MIN3 = 15;
    public static final int UV_CONFIRM_TIME_MIN4 = 15;
    public static final int UV_CONFIRM_TIME_MIN5 = 15;
    public static final int UV_CONFIRM_TIME_MIN6 = 15;
    public static final int UV_OVER = 6;

    //Notification ID
    public static final int HEALTH_DATA_ID_UPDATE_ICON = 0x9999;
    /**
     * These four small ids, 0 to 3, sit well below the ranged ids further down, so the two sets
     * cannot clash.
     */
    public static final int SLEEP_CONFIRM_NOTIFICATION = 0;
    public static final int WATER_NOTIFICATION = 1;
    public static final int WEIGHT_NOTIFICATION = 2;
    public static final int MEDICINE_NOTIFICATION = 3;
    /**
     * The ranged ids are all distinct; the phone call and missed call ids differ by one.
     */
    public static final int UV_NOTIFICATION_ID = 15000;
    public static final int EYESTRAIN_NOTIFICATION_ID = 11000;
    public static final int ONGOING_NOTIFICATION_ID = 19000;
    public static final int PHONECALL_NOTIFICATION_ID = 21000;
    public static final int PHONEMISSEDCALL_NOTIFICATION_ID = 21001;
    public static final int WATER_NOTIFICATION_ID = 13000;
    public static final int WATER_ACHIEVED_NOTIFICATION_ID = 13500;
    public static final int FIND_MY_PHONE_NOTIFICATION_ID = 17000;
    public static final int ACHIEVED_NOTIFICATION_ID = 18000;

    //Water notification
    public static final String WATER_ENABLE = "WaterEnable";
    /**
     * Water reminder preference keys, with the interval and the start and end time stored under
     * separate keys.
     */
    public static final String WATER_INTERVAL = "WaterInterval";
    public static final String WATER_START_TIME = "WaterStartTime";
    public static final String WATER_END_TIME = "WaterEndTime";
    public static final String GOAL_WATER = "GoalWater";
    /**
     * This alarm id is separate from WATER_NOTIFICATION_ID (13000), so the alarm and the
     * notification are each identified by their own value.
     */
    public static final int WATER_ALARM_ID = 1100;

    public static final String SEND_GROUP_NOTIFICATION = "SendGroupNotification";

    /**
     * Maps an integer tag to an AWS SDK Unmarshaller, with UNKNOWN as the only constant and as the
     * fallback.
     */
    public static enum ActionMap {
        UNKNOWN(0, null);

        /**
         * The tag is the lookup key that find matches against.
         */
        private final int tag;
        private final Unmarshaller unmarshaller;

        private ActionMap(int tag, @NonNull final Unmarshaller unmarshaller) {
            this.tag = tag;
            this.unmarshaller = unmarshaller;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose tag equals
         * _tag. If nothing matches, it returns UNKNOWN, so the result is never null. With only
         * UNKNOWN declared, find(0) and find(7) both return UNKNOWN.
         */
        public static ActionMap find(final int _tag) {
            for (final ActionMap map : ActionMap.values()) {
                // If two constants ever shared a tag, the one declared first would win.
                if (map.tag == _tag) return map;
            }
            return UNKNOWN;
        }

        public int getTag() {
            return tag;
        }

        /**
         * For UNKNOWN this returns the null it was built with, so callers must check for null
         * before they unmarshal.
         */
        public Unmarshaller getUnmarshaller() {
            return unmarshaller;
        }
    }
}
