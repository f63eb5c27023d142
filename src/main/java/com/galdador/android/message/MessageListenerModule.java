/*
 * A React Native bridge module through which the JavaScript side reads and changes the app's
 * notification, reminder and goal settings. Per-app listen flags are booleans in the
 * SharedPreferences file named by the app package plus "_preferences", keyed by package name or by
 * one of the fixed keys below. The other settings are stored through NotificationUtils, and some
 * setters then send a broadcast so other components pick up the change. Results go back through
 * error and success callbacks or through a Promise. The constructor hands the React context to the
 * application object and, on API 26 and later, registers the broadcast receivers.
 */
package com.galdador.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.Log;

import com.galdador.android.liquidlife.MainActivity;
import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.MyBroadcastReceiver;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.ble.BLEEventReceiver;
import com.galdador.android.liquidlife.ble.BleConstants;
import com.galdador.android.liquidlife.ble.BypassReceiver;
import com.galdador.android.liquidlife.fota.FotaBypassReceiver;
import com.galdador.android.liquidlife.healthdata.HealthFitBootReceiver;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;

import java.io.File;
import java.util.Map;

public class MessageListenerModule extends ReactContextBaseJavaModule {
    /**
     * Also returned by getName, so JavaScript reaches this module under the same string used as
     * the log tag.
     */
    String TAG = "MessageListenerModule";
    BroadcastReceiver mReceiver = null;
    /**
     * Receivers are kept in fields once registered; the EventReceiver is registered without one.
     */
    private MyBroadcastReceiver mBypassReceiver = null;
    private MyBroadcastReceiver mBLEReceiver = null;
    private MyBroadcastReceiver mFotaReceiver = null;
    private MyBroadcastReceiver mHealthFitReceiver = null;
    private StepContentObserver mStepContentObserver;

    /**
     * These package names double as SharedPreferences keys for the calendar, messaging and
     * incoming-call listen flags.
     */
    public static final String CALENDAR_KEY = "com.google.android.calendar";
    public static final String MESSAGE_KEY = "com.google.android.apps.messaging";
    public static final String PHONE_CALL_KEY = "com.android.phone";
    public static final String JS_EVENT_NOTIFICATION = "notification";
    public static final String JS_EVENT_PHONE_CALL = "phone_call";
    public static final String JS_EVENT_SMS = "sms";
    public static final String JS_EVENT_CALENDAR= "calendar";
    public static final String ICON_DIR = "/data/data/com.galdador.liquidlife" + File.separator + "icon";

    ReactApplicationContext reactContext;
    /**
     * The React context is stored and also passed to MainApplication.setReactContext before any
     * receiver is registered.
     */
    public MessageListenerModule(ReactApplicationContext context) {

        super(context);
        this.reactContext=context;
        context.getApplicationContext();
        ((MainApplication)getReactApplicationContext().getApplicationContext()).setReactContext(getReactApplicationContext());
        // Only on API 26 and later are these five receivers registered here. On older versions the
        // fields stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBypassReceiver = new BypassReceiver();
            MyService.registerReceiver(context, mBypassReceiver);
            mBLEReceiver = new BLEEventReceiver();
            MyService.registerReceiver(context, mBLEReceiver);
            mFotaReceiver = new FotaBypassReceiver();
            MyService.registerReceiver(context, mFotaReceiver);
            mHealthFitReceiver = new HealthFitBootReceiver();
            MyService.registerReceiver(context, mHealthFitReceiver);
            MyService.registerReceiver(context, new EventReceiver());
        }
    }

    @Override
    public String getName() {
        return TAG;
    }
    @Override
    public Map<String, Object> getConstants() {
        return null;
    }

    @ReactMethod
    public  void  getLabel(String packageName, Callback errorCallback, Callback successCallback){
        SharedPreferences spref = reactContext.getSharedPreferences(reactContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        Log.i(TAG,"getLabelInvoke package :"+packageName+" isChecked="+spref.getBoolean(packageName, false));
        try {
            String appName = (String) reactContext.getPackageManager().getApplicationLabel(reactContext.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA));
            successCallback.invoke(appName,spref.getBoolean(packageName,spref.getBoolean(packageName,false)));
        }catch (PackageManager.NameNotFoundException e){
            errorCallback.invoke(e.getMessage());
        }
    }
    @ReactMethod
    public  void  setMessageListenEnable(String packageName,boolean isEnable, Callback errorCallback, Callback successCallback){
        try {
            SharedPreferences spref = reactContext.getSharedPreferences(getReactApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            spref.edit().putBoolean(packageName, isEnable).commit();
            successCallback.invoke(true);
        }catch (Exception e){
            errorCallback.invoke(e.getMessage());
        }
    }
    @ReactMethod
    public  void  setSMSListenEnable(boolean isEnable, Callback errorCallback, Callback successCallback){
        try {
            SharedPreferences spref = reactContext.getSharedPreferences(getReactApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            // The key is the package of whatever app is the default SMS app at the time of this
            // call. If the user later changes the default SMS app, the flag stays on the old
            // package.
            spref.edit().putBoolean(Telephony.Sms.getDefaultSmsPackage(getReactApplicationContext().getApplicationContext()),isEnable).commit();
            successCallback.invoke(true);
        }catch (Exception e){
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public  void  setInComeListenEnable(boolean isEnable, Callback errorCallback, Callback successCallback){
        try {
            SharedPreferences spref = reactContext.getSharedPreferences(getReactApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            spref.edit().putBoolean(PHONE_CALL_KEY,isEnable).commit();
            successCallback.invoke(true);
        }catch (Exception e){
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public  void  setCalendarListenEnable(boolean isEnable, Callback errorCallback, Callback successCallback){
        try {
            SharedPreferences spref = reactContext.getSharedPreferences(getReactApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            spref.edit().putBoolean(CALENDAR_KEY,isEnable).commit();
            successCallback.invoke(true);
        }catch (Exception e){
            errorCallback.invoke(e.getMessage());
        }
    }
    @ReactMethod
    public  void checkNotificationAccessEnabled(Callback errorCallback, Callback successCallback){
        android.content.Context context=getReactApplicationContext().getApplicationContext();
        try {
            String enabledNL = Settings.Secure.getString(getReactApplicationContext().getContentResolver(),"enabled_notification_listeners");
            if (enabledNL != null && enabledNL.contains(context.getPackageName())) {
                successCallback.invoke(true);
            } else {
                successCallback.invoke(false);
            }
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        }

    }
    @ReactMethod
    public  void  launchNotificationSettings(Callback errorCallback, Callback successCallback){
        try {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            // NEW_TASK is required because the activity is started from an application context,
            // not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
            successCallback.invoke(true);
        }catch (Exception e){
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public  void  initMessageListener(Callback successCallback){
        if(!NotificationUtils.isServiceRunning(reactContext, NListenerService.class)){
            NotificationUtils.startNotificationServer(reactContext);
            successCallback.invoke(true);
        }else {
            successCallback.invoke(false);
        }

    }
    @ReactMethod
    public  void  removeMessageListener(){
        if(mReceiver!=null) {
            reactContext.unregisterReceiver(mReceiver);
        }
    }

    @ReactMethod
    public void getAppPackageName(Promise promise){
        android.content.Context context = getReactApplicationContext().getApplicationContext();
        WritableMap map = Arguments.createMap();
        String totalApp=NotificationUtils.getPackageName(context);
        map.putString("socialPackage",totalApp);
        promise.resolve(map);
    }

    @ReactMethod
    public void getAppData(String packageName,Promise promise){
        android.content.Context context = getReactApplicationContext().getApplicationContext();
        WritableMap map = Arguments.createMap();

        try{
            SharedPreferences spref = reactContext.getSharedPreferences(reactContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            boolean status =  spref.getBoolean(packageName,false);
            map.putBoolean("status",status);
            // compareTo(...)==0 is string equality here. The three fixed keys get check=false;
            // every other package gets true.
            if(packageName.compareTo(PHONE_CALL_KEY)==0 || packageName.compareTo(CALENDAR_KEY)==0 || packageName.compareTo(MESSAGE_KEY)==0)
            {
               map.putBoolean("check",false);
            }else {
                map.putBoolean("check",true);
            }

            String appName = (String) context.getPackageManager().getApplicationLabel(context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA));
            map.putString("name",appName);

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // versionCode goes into the cache file name. Updating an app changes the name, so its
            // new icon is drawn and saved instead of the stale file being reused.
            int appVersion=packageInfo.versionCode;

            // icon files are cached per package version
            String filename=packageName+"-"+appVersion+".png";
            // A non-null path means a cached file already exists and is reused. Only on null is
            // the icon rendered to a bitmap and saved. Example: package "com.example.app" at
            // version 42 uses "com.example.app-42.png".
            String strPath=NotificationUtils.isExistSaveToInternalStorage(reactContext,filename);
            if(strPath==null) {
                Drawable appIcon = context.getPackageManager().getApplicationIcon(packageName);
                Bitmap bitmap = NotificationUtils.drawableToBitmap(appIcon);

                strPath = NotificationUtils.saveToInternalStorage(reactContext, bitmap, filename);
            }
            String strUri ="file://"+strPath;
            map.putString("icon",strUri);

            promise.resolve(map);
        }catch (IllegalViewOperationException e) {
            promise.reject(e);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            promise.reject(e);
        }catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.e(TAG, "cacheAppIcon OutOfMemoryError:" + e);
            map.putString("icon","");
            promise.resolve(map);
        }
    }

    @ReactMethod
    public  void  changeListTable(String packageName, Callback errorCallback, Callback successCallback){
        try {
            successCallback.invoke(true);
        }catch (Exception e){
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public  void  setStepsGoal(String goal,Callback errorCallback, Callback successCallback){
        try {
            //save steps goal.
            Log.i(TAG,"setStepsGoal:"+goal);
            NotificationUtils.setStepsGoal(reactContext,goal);
            NotificationUtils.resetAchievedGoal(reactContext);
            successCallback.invoke(true);
        }catch (Exception e){
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public  void getEyestrainTime(Callback errorCallback, Callback successCallback){
        try {
            // The stored count is multiplied by 30 before being returned; for example, a count of
            // 4 yields 120. Failures send -1 to errorCallback instead of a message.
            int count = NotificationUtils.getEyestrainTime(reactContext);
            int times = count * 30;
            successCallback.invoke(times);
        }catch (Exception e){
            errorCallback.invoke(-1);
        }
    }

    @ReactMethod
    public  void  setProfileHeadIndex(int index,Callback errorCallback, Callback successCallback){
        try {
            //save profile head index.
            Log.i(TAG,"setProfileHeadIndex:"+index);
            // The index is saved before the broadcast is sent, so any receiver handling
            // REFRESH_ONGOING_NOTIFICATION reads the new value.
            NotificationUtils.setHeadIndex(reactContext,index);

            //send broadcast to update notification
            Intent intent = new Intent(MessageConstants.REFRESH_ONGOING_NOTIFICATION);
            reactContext.sendBroadcast(intent);
            successCallback.invoke(true);
        }catch (Exception e){
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public  void  setEnableNotificationList(ReadableArray notifications){
        if(notifications.size()!=0) {
            SharedPreferences spref = reactContext.getSharedPreferences(getReactApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=spref.edit();
            for (int i = 0; i < notifications.size(); i++) {
                String notificaton =notifications.getString(i);
                Log.d(TAG,"enable notificaton: "+notificaton);
                editor.putBoolean(notificaton, true);
            }
            editor.commit();
        }
    }

    @ReactMethod
    public  void  setWaterReminder(boolean isPaired,boolean waterReminder,String startTime, String endTime, String interval,Callback errorCallback, Callback successCallback){
        try {
            //save water reminder settings.
            Log.i(TAG,"setWaterReminder:"+waterReminder+","+startTime+","+endTime+","+interval);
            // Settings are saved before the alarm decision, so they persist even if parsing
            // endTime below throws.
            NotificationUtils.setWaterReminder(reactContext,waterReminder,startTime,endTime,interval);

            // The alarm is set only when not paired and the reminder is on; otherwise it is
            // closed. endTime is split at the first colon, so "21:30" gives index 2, hour 21 and
            // minute 30. Without a colon, substring(0,-1) throws; a non-numeric part throws
            // NumberFormatException. Both reach errorCallback.
            if(!isPaired && waterReminder){
                int index = endTime.indexOf(":");
                String strHour=endTime.substring(0,index);
                String strMin=endTime.substring(index+1,endTime.length());
                Log.i(TAG,"set alarm time:"+strHour+":"+strMin);
                NotificationUtils.setupWaterAlarm(reactContext,Integer.parseInt(strHour),Integer.parseInt(strMin),false);
            }else {
                NotificationUtils.closeWaterAlarm(reactContext);
            }


            successCallback.invoke(true);
        }catch (Exception e){
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public  void  setEyestrainNotification(boolean enable){
        Log.i(TAG,"setEyestrainNotification:"+enable);
        NotificationUtils.setEyestrainNotification(reactContext,enable);
    }

    @ReactMethod
    public  void  setOngoingNotification(boolean enable){
        Log.i(TAG,"setOngoingNotification:"+enable);
        NotificationUtils.setOngoingNotification(reactContext,enable);
        if(!enable)NotificationUtils.deleteOngoingNotification(reactContext);
    }

    @ReactMethod
    public  void  setAchievedNotification(boolean enable){
        Log.i(TAG,"setAchievedNotification:"+enable);
        NotificationUtils.setAchievedNotification(reactContext,enable);
    }

    @ReactMethod
    public  void  setUVNotification(boolean enable){
        Log.i(TAG,"setUVNotification:"+enable);
        NotificationUtils.setUVNotification(reactContext,enable);
        if(!enable)NotificationUtils.deleteUVNotification(reactContext);
    }

    @ReactMethod
    public void isEnableNotification(Promise promise){
        WritableMap map = Arguments.createMap();
        boolean result = NotificationUtils.isEnableOngoing(reactContext);
        map.putBoolean("Ongoing",result);
        result = NotificationUtils.isEnableAchieved(reactContext);
        map.putBoolean("Achieved",result);
        result = NotificationUtils.isEnableEyestrain(reactContext);
        map.putBoolean("Eyestrain",result);
        result = NotificationUtils.isEnableUV(reactContext);
        map.putBoolean("UVForecast",result);
        promise.resolve(map);
    }

    @ReactMethod
    public void setFoodUnit(int value){
        Log.i(TAG,"setFoodUnit:"+value);

        // The unit is stored first, then a health-data change broadcast carrying
        // HEALTH_DATA_ID_UPDATE_ICON is sent for listeners to react to the new value.
        NotificationUtils.setFoodUnit(reactContext,value);

        Intent intent = new Intent(BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE);
        intent.putExtra(BleConstants.EXTRA_DATA_HEALTHDATA_HEALTHID, MessageConstants.HEALTH_DATA_ID_UPDATE_ICON);
        reactContext.sendBroadcast(intent);
    }

    @ReactMethod
    public  void  setWaterGoal(int ml){
        Log.i(TAG,"setWaterGoal:"+ml);

        // The goal is saved, then the achieved-water state is reset through NotificationUtils.
        NotificationUtils.setWaterGoal(reactContext,ml);
        NotificationUtils.resetAchievedWaterGoal(reactContext);
    }

    @ReactMethod
    public void launchLiquidLife(){
        Intent i = new Intent(reactContext, MainActivity.class);
        // NEW_TASK is needed to start an Activity from the React application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(i);
    }

    @ReactMethod
    public void resetGroupNotification(){
       Log.i(TAG,"resetGroupNotification");
       // Resetting always stores false; nothing here sets the flag to true.
       NotificationUtils.setGroupNotification(reactContext,false);
    }

    @ReactMethod
    public void getGroupNotification(Promise promise){
        boolean result = NotificationUtils.getGroupNotification(reactContext);
        Log.i(TAG,"getGroupNotification: "+result);
        promise.resolve(result);
    }
    @ReactMethod
    public void setFCMLintenerStatus(boolean status){
      NotificationUtils.setFCMListenerStatus(reactContext,status);
    }

    @ReactMethod
    public void getFCMToken(Promise promise){
        // Resolves with whatever value NotificationUtils has stored for the token.
        String result = NotificationUtils.getFCMToken(reactContext);
        Log.i(TAG,"getFCMToken: "+result);
        promise.resolve(result);
    }

}
