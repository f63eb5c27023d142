package com.galdador.android.liquidlife.ble;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.MyBroadcastReceiver;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.message.NotificationUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Relays BLE service broadcasts and Bluetooth adapter state to the React Native side as device
 * events. It also starts BLEService on adapter, boot, time and locale changes.
 */
public class BypassReceiver extends MyBroadcastReceiver {
    private static final String TAG = "BypassReceiver";

    /**
     * The boot, user-present, time, locale and DATECHANGE cases in onReceive have no entry in this
     * list.
     */
    @Override
    public String[] actions() {
        return new String[]{
                "com.galdador.bumper.bluetooth.le.ACTION_GATT_CONNECTED",
                "com.galdador.bumper.bluetooth.le.ACTION_GATT_CONNECTING",
                "com.galdador.bumper.bluetooth.le.ACTION_GATT_DISCONNECTED",
                "com.galdador.bumper.bluetooth.le.ACTION_BLE_UNPAIRED",
                "com.galdador.bumper.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED",
                "com.galdador.bumper.ACTION_PAIRING_STAGE",
                "com.galdador.bumper.ACTION_FORGETDEVICE_COMPLETE",
                "com.galdador.bumper.bluetooth.le.ACTION_GATT_ONCHARACTERISTICREAD",
                "com.galdador.bumper.bluetooth.le.ACTION_GATT_ONCHARACTERISTICWRITE",
                "com.galdador.bumper.bluetooth.le.ACTION_GATT_ONDESCRIPTOTWRITE",
                "com.galdador.android.liquidlife.ble.SYSTEMSERVICE_CHANGE",
                "com.galdador.android.liquidlife.ble.APPDATASERVICE_CHANGE",
                "com.galdador.android.liquidlife.ble.HEALTHDATASERVICE_CHANGE",
                "com.galdador.android.liquidlife.ble.HEALTHCURRENT_CHANGE",
                BluetoothAdapter.ACTION_STATE_CHANGED
        };
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "BypassReceiver " + action);
        // A switch on a null String throws NullPointerException, so an intent without an action
        // fails here.
        switch (action) {
            // JS reads "connected" as a scale: -1 unpaired, 0 disconnected, 1 connecting, 2
            // connected, 3 services discovered.
            case "com.galdador.bumper.bluetooth.le.ACTION_GATT_CONNECTED": {
                WritableMap params = Arguments.createMap();
                params.putString("msg", "Connected to GATT server.");
                params.putInt("connected", 2);
                sendEventToJS(context, "onConnectionStateChange", params);
                break;
            }
            case "com.galdador.bumper.bluetooth.le.ACTION_GATT_CONNECTING": {
                WritableMap params = Arguments.createMap();
                params.putString("msg", "Connecting.");
                params.putInt("connected", 1);
                sendEventToJS(context, "onConnectionStateChange", params);
                break;
            }
            case "com.galdador.bumper.bluetooth.le.ACTION_GATT_DISCONNECTED": {
                WritableMap params = Arguments.createMap();
                params.putString("msg", "Disconnected from GATT server.");
                params.putInt("connected", 0);
                sendEventToJS(context, "onConnectionStateChange", params);
                break;
            }
            case "com.galdador.bumper.bluetooth.le.ACTION_BLE_UNPAIRED": {
                WritableMap params = Arguments.createMap();
                params.putString("msg", "ble unpaired.");
                params.putInt("connected", -1);
                sendEventToJS(context, "onConnectionStateChange", params);
                break;
            }
            case "com.galdador.bumper.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED": {
                WritableMap params = Arguments.createMap();
                params.putString("msg", "onServicesDiscovered.");
                params.putInt("connected", 3);
                sendEventToJS(context, "onConnectionStateChange", params);
                break;
            }
            case "com.galdador.bumper.ACTION_PAIRING_STAGE": {
                WritableMap params = Arguments.createMap();
                // -1 is passed on when the extra is absent.
                params.putInt("pairdevice_state", intent.getIntExtra("pairdevice_state", -1));
                sendEventToJS(context, "onPairedDevice", params);
                break;
            }
            case "com.galdador.bumper.ACTION_FORGETDEVICE_COMPLETE": {
                WritableMap params = Arguments.createMap();
                sendEventToJS(context, "onForgetDevice", params);
                break;
            }


            // callback_type tells JS which GATT callback fired: 0 characteristic read, 1
            // characteristic write, 2 descriptor write. Status is -1 when absent, and uuid and
            // value may be null.
            case "com.galdador.bumper.bluetooth.le.ACTION_GATT_ONCHARACTERISTICREAD": {
                WritableMap params = Arguments.createMap();
                params.putInt("callback_type", 0);
                params.putInt("callback_status", intent.getIntExtra("callback_status", -1));
                params.putString("callback_uuid", intent.getStringExtra("callback_uuid"));
                params.putString("callback_value", intent.getStringExtra("callback_value"));
                sendEventToJS(context, "onBLEOperationCallback", params);
                break;
            }
            case "com.galdador.bumper.bluetooth.le.ACTION_GATT_ONCHARACTERISTICWRITE": {
                WritableMap params = Arguments.createMap();
                params.putInt("callback_type", 1);
                params.putInt("callback_status", intent.getIntExtra("callback_status", -1));
                params.putString("callback_uuid", intent.getStringExtra("callback_uuid"));
                params.putString("callback_value", intent.getStringExtra("callback_value"));
                sendEventToJS(context, "onBLEOperationCallback", params);
                break;
            }
            case "com.galdador.bumper.bluetooth.le.ACTION_GATT_ONDESCRIPTOTWRITE": {
                WritableMap params = Arguments.createMap();
                params.putInt("callback_type", 2);
                params.putInt("callback_status", intent.getIntExtra("callback_status", -1));
                params.putString("callback_uuid", intent.getStringExtra("callback_uuid"));
                params.putString("callback_value", intent.getStringExtra("callback_value"));
                sendEventToJS(context, "onBLEOperationCallback", params);
                break;
            }

            case "com.galdador.android.liquidlife.ble.SYSTEMSERVICE_CHANGE": {
                WritableMap params = Arguments.createMap();
                // -1 when the extra is absent. The value string may be null.
                params.putInt("system_commandID", intent.getIntExtra("system_commandID", -1));
                params.putString("system_value", intent.getStringExtra("system_value"));
                sendEventToJS(context, "onSystemServiceChange", params);
                break;
            }
            case "com.galdador.android.liquidlife.ble.APPDATASERVICE_CHANGE": {
                WritableMap params = Arguments.createMap();
                params.putInt("appdata_appID", intent.getIntExtra("appdata_appID", -1));
                params.putInt("appdata_type", intent.getIntExtra("appdata_type", -1));
                params.putInt("appdata_errorcode", intent.getIntExtra("appdata_errorcode", -1));
                params.putString("appdata_value", intent.getStringExtra("appdata_value"));
                sendEventToJS(context, "onAppdataServiceChange", params);
                break;
            }
            case "com.galdador.android.liquidlife.ble.HEALTHDATASERVICE_CHANGE": {
                WritableMap params = Arguments.createMap();
                params.putInt("healthdata_healthID", intent.getIntExtra("healthdata_healthID", -1));
                params.putString("healthdata_value", intent.getStringExtra("healthdata_value"));
                sendEventToJS(context, "onHealthDataServiceChange", params);
                break;
            }
            case "com.galdador.android.liquidlife.ble.HEALTHCURRENT_CHANGE": {
                // Needs a HealthCurrentData under "healthdata_current". Missing extras or a
                // missing object throw NullPointerException.
                CustomizeType.HealthCurrentData mHealthCurrentData = (CustomizeType.HealthCurrentData) intent.getExtras().getSerializable("healthdata_current"); //接收物件
                sendEventToJS(context, "onHealthCurrentChange", mHealthCurrentData.toReactMap());
                break;
            }
            case BluetoothAdapter.ACTION_STATE_CHANGED: {
                // ERROR is the fallback when EXTRA_STATE is missing. It matches no case below, so
                // JS gets an empty state string with that value.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                String stringState = "";
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        stringState = "off";
                        // Sent only once the adapter is fully off, after the TURNING_OFF intent
                        // below.
                        Intent offIntent = new Intent(context, BLEService.class);
                        offIntent.setAction("com.galdador.bumper.bluetooth.le.ACTION_BT_CLOSED_MANUALLY");
                        MyService.startService(context, offIntent);


                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stringState = "turning_off";

                        //Close GATT
                        Intent ClosingIntent = new Intent(context, BLEService.class);
                        // Sent while the adapter is still turning off, before STATE_OFF arrives.
                        ClosingIntent.setAction("com.galdador.bumper.bluetooth.le.ACTION_BT_CLOSING");
                        MyService.startService(context, ClosingIntent);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        stringState = "on";

                        Log.d(TAG, "BypassReceiver: ACTION_BOOT_COMPLETED || ACTION_USER_PRESENT");
                        // No action is set, so BLEService gets the same intent as after boot or
                        // unlock.
                        Intent i2 = new Intent(context, BLEService.class);
                        MyService.startService(context, i2);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        stringState = "turning_on";
                        break;
                }

                // The event goes to JS for every state, after any service start above.
                WritableMap params = Arguments.createMap();
                params.putString("state", stringState);
                params.putInt("state_value", state);
                Log.d(TAG, "state: " + stringState);
                sendEventToJS(context, "onBTStateChange", params);

                break;
            }

            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_USER_PRESENT: {
                Intent i2 = new Intent(context, BLEService.class);
                MyService.startService(context, i2);
                break;
            }
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED: {
                // Time and timezone changes share one BLEService action.
                Intent timeIntent = new Intent(context, BLEService.class);
                timeIntent.setAction("com.galdador.bumper.ble.ACTION_BLESERVICE_TIMECHANGE");
                MyService.startService(context, timeIntent);
                break;
            }
            case Intent.ACTION_LOCALE_CHANGED: {
                Intent langIntent = new Intent(context, BLEService.class);
                langIntent.setAction("com.galdador.bumper.ble.ACTION_BLESERVICE_LANGUAGECHANGE");
                MyService.startService(context, langIntent);
                break;
            }
            case "com.galdador.android.liquidlife.ble.DATECHANGE": {
                // Order: notifications update first, then the current health data is rebuilt for
                // the new date and pushed to JS, then the next date-change alarm is set.
                NotificationUtils.onDateChanged(context);

                CustomizeType.HealthCurrentData healthCurrentData = CustomizeType.HealthCurrentData.onDateChanged(context, true);
                sendEventToJS(context, "onHealthCurrentChange", healthCurrentData.toReactMap());
                BLEService.setupDateChangeAlarm(context);
                break;
            }

            default: {
            }

        }
    }

    /**
     * Events are dropped, not queued, while the React context is null or has no active Catalyst
     * instance. params may be null.
     */
    private void sendEventToJS(Context context, String eventName, @Nullable WritableMap params) {
        ReactContext reactContext = ((MainApplication) context.getApplicationContext()).getReactContext();
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }


    /**
     * Matches by fully qualified class name across every running service ActivityManager reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


}
