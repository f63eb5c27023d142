/*
 * Relays Bluetooth events to the React Native side and starts BLEService when the adapter or
 * system state changes. onReceive switches on the intent action: GATT, pairing and data-service
 * actions become a WritableMap emitted under an event name from BleConstants, while adapter, boot,
 * time, locale and date changes start BLEService with a matching action. Every event goes out
 * through sendEventToJS, which drops it when no React context is active, so JS sees only events
 * that arrive while it is running.
 */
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

public class BypassReceiver extends MyBroadcastReceiver {
    private static final String TAG = "BypassReceiver";

    /**
     * Lists the actions this receiver declares; the boot, user-present, time, timezone, locale and
     * date-change cases in onReceive handle actions that are not in this array.
     */
    @Override
    public String[] actions() {
        return new String[]{
                BleConstants.ACTION_GATT_CONNECTED,
                BleConstants.ACTION_GATT_CONNECTING,
                BleConstants.ACTION_GATT_DISCONNECTED,
                BleConstants.ACTION_BLE_UNPAIRED,
                BleConstants.ACTION_GATT_SERVICES_DISCOVERED,
                BleConstants.ACTION_PAIRING_STAGE,
                BleConstants.ACTION_FORGETDEVICE_COMPLETE,
                BleConstants.ACTION_GATT_ONCHARACTERISTICREAD,
                BleConstants.ACTION_GATT_ONCHARACTERISTICWRITE,
                BleConstants.ACTION_GATT_ONDESCRIPTOTWRITE,
                BleConstants.ACTION_BLE_SYSTEMSERVICE_CHANGE,
                BleConstants.ACTION_BLE_APPDATASERVICE_CHANGE,
                BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE,
                BleConstants.ACTION_BLE_HEALTHCURRENT_CHANGE,
                BluetoothAdapter.ACTION_STATE_CHANGED
        };
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "BypassReceiver " + action);
        switch (action) {
            // The five connection actions share one event name, and JS tells them apart by the
            // CONNECTION_STATE_NAME value: 0 disconnected, 1 connecting, 2 connected, 3 services
            // discovered, -1 unpaired.
            case BleConstants.ACTION_GATT_CONNECTED: {
                WritableMap params = Arguments.createMap();
                params.putString("msg", "Connected to GATT server.");
                params.putInt(BleConstants.CONNECTION_STATE_NAME, 2);
                sendEventToJS(context, BleConstants.CONNECTION_EVENTNAME, params);
                break;
            }
            case BleConstants.ACTION_GATT_CONNECTING: {
                WritableMap params = Arguments.createMap();
                params.putString("msg", "Connecting.");
                params.putInt(BleConstants.CONNECTION_STATE_NAME, 1);
                sendEventToJS(context, BleConstants.CONNECTION_EVENTNAME, params);
                break;
            }
            case BleConstants.ACTION_GATT_DISCONNECTED: {
                WritableMap params = Arguments.createMap();
                params.putString("msg", "Disconnected from GATT server.");
                params.putInt(BleConstants.CONNECTION_STATE_NAME, 0);
                sendEventToJS(context, BleConstants.CONNECTION_EVENTNAME, params);
                break;
            }
            // Unpaired reuses the connection event with state -1 rather than a separate event
            // name.
            case BleConstants.ACTION_BLE_UNPAIRED: {
                WritableMap params = Arguments.createMap();
                params.putString("msg", "ble unpaired.");
                params.putInt(BleConstants.CONNECTION_STATE_NAME, -1);
                sendEventToJS(context, BleConstants.CONNECTION_EVENTNAME, params);
                break;
            }
            // State 3 is sent after discovery, so a connected device reports 2 first and 3 later.
            case BleConstants.ACTION_GATT_SERVICES_DISCOVERED: {
                WritableMap params = Arguments.createMap();
                params.putString("msg", "onServicesDiscovered.");
                params.putInt(BleConstants.CONNECTION_STATE_NAME, 3);
                sendEventToJS(context, BleConstants.CONNECTION_EVENTNAME, params);
                break;
            }
            // Forwards the pairing stage unchanged under the same key; -1 means the intent carried
            // no such extra.
            case BleConstants.ACTION_PAIRING_STAGE: {
                WritableMap params = Arguments.createMap();
                params.putInt(BleConstants.EXTRA_DATA_PAIREDDEVICE_STATE, intent.getIntExtra(BleConstants.EXTRA_DATA_PAIREDDEVICE_STATE, -1));
                sendEventToJS(context, BleConstants.PAIREDDEVICE_EVENTNAME, params);
                break;
            }
            // Sends an empty map, since the event name alone signals that forgetting the device
            // finished.
            case BleConstants.ACTION_FORGETDEVICE_COMPLETE: {
                WritableMap params = Arguments.createMap();
                sendEventToJS(context, BleConstants.FORGETDEVICE_EVENTNAME, params);
                break;
            }


            // The three GATT callbacks share one event, with callback type 0 for a characteristic
            // read, 1 for a characteristic write and 2 for a descriptor write; status defaults to
            // -1, and uuid or value is null when the extra is absent.
            case BleConstants.ACTION_GATT_ONCHARACTERISTICREAD: {
                WritableMap params = Arguments.createMap();
                params.putInt(BleConstants.EXTRA_DATA_CALLBACK_TYPE, 0);
                params.putInt(BleConstants.EXTRA_DATA_STATUS, intent.getIntExtra(BleConstants.EXTRA_DATA_STATUS, -1));
                params.putString(BleConstants.EXTRA_DATA_UUID, intent.getStringExtra(BleConstants.EXTRA_DATA_UUID));
                params.putString(BleConstants.EXTRA_DATA_VALUE, intent.getStringExtra(BleConstants.EXTRA_DATA_VALUE));
                sendEventToJS(context, BleConstants.BLE_OPERATION_CALLBACK_EVENTNAME, params);
                break;
            }
            case BleConstants.ACTION_GATT_ONCHARACTERISTICWRITE: {
                WritableMap params = Arguments.createMap();
                params.putInt(BleConstants.EXTRA_DATA_CALLBACK_TYPE, 1);
                params.putInt(BleConstants.EXTRA_DATA_STATUS, intent.getIntExtra(BleConstants.EXTRA_DATA_STATUS, -1));
                params.putString(BleConstants.EXTRA_DATA_UUID, intent.getStringExtra(BleConstants.EXTRA_DATA_UUID));
                params.putString(BleConstants.EXTRA_DATA_VALUE, intent.getStringExtra(BleConstants.EXTRA_DATA_VALUE));
                sendEventToJS(context, BleConstants.BLE_OPERATION_CALLBACK_EVENTNAME, params);
                break;
            }
            case BleConstants.ACTION_GATT_ONDESCRIPTOTWRITE: {
                WritableMap params = Arguments.createMap();
                params.putInt(BleConstants.EXTRA_DATA_CALLBACK_TYPE, 2);
                params.putInt(BleConstants.EXTRA_DATA_STATUS, intent.getIntExtra(BleConstants.EXTRA_DATA_STATUS, -1));
                params.putString(BleConstants.EXTRA_DATA_UUID, intent.getStringExtra(BleConstants.EXTRA_DATA_UUID));
                params.putString(BleConstants.EXTRA_DATA_VALUE, intent.getStringExtra(BleConstants.EXTRA_DATA_VALUE));
                sendEventToJS(context, BleConstants.BLE_OPERATION_CALLBACK_EVENTNAME, params);
                break;
            }

            // The command id defaults to -1 when missing; the value stays a string exactly as the
            // sender put it in the intent.
            case BleConstants.ACTION_BLE_SYSTEMSERVICE_CHANGE: {
                WritableMap params = Arguments.createMap();
                params.putInt(BleConstants.EXTRA_DATA_SYSTEM_COMMANDID, intent.getIntExtra(BleConstants.EXTRA_DATA_SYSTEM_COMMANDID, -1));
                params.putString(BleConstants.EXTRA_DATA_SYSTEM_VALUE, intent.getStringExtra(BleConstants.EXTRA_DATA_SYSTEM_VALUE));
                sendEventToJS(context, BleConstants.BLE_SYSTEM_CHANGE_EVENTNAME, params);
                break;
            }
            // Application id, type and error code each default to -1 when absent, so JS can tell a
            // missing field from a real zero.
            case BleConstants.ACTION_BLE_APPDATASERVICE_CHANGE: {
                WritableMap params = Arguments.createMap();
                params.putInt(BleConstants.EXTRA_DATA_APPDATA_APPID, intent.getIntExtra(BleConstants.EXTRA_DATA_APPDATA_APPID, -1));
                params.putInt(BleConstants.EXTRA_DATA_APPDATA_TYPE, intent.getIntExtra(BleConstants.EXTRA_DATA_APPDATA_TYPE, -1));
                params.putInt(BleConstants.EXTRA_DATA_APPDATA_ERRORCODE, intent.getIntExtra(BleConstants.EXTRA_DATA_APPDATA_ERRORCODE, -1));
                params.putString(BleConstants.EXTRA_DATA_APPDATA_VALUE, intent.getStringExtra(BleConstants.EXTRA_DATA_APPDATA_VALUE));
                sendEventToJS(context, BleConstants.BLE_APPDATA_CHANGE_EVENTNAME, params);
                break;
            }
            // Health id defaults to -1; the value is passed on as a string.
            case BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE: {
                WritableMap params = Arguments.createMap();
                params.putInt(BleConstants.EXTRA_DATA_HEALTHDATA_HEALTHID, intent.getIntExtra(BleConstants.EXTRA_DATA_HEALTHDATA_HEALTHID, -1));
                params.putString(BleConstants.EXTRA_DATA_HEALTHDATA_VALUE, intent.getStringExtra(BleConstants.EXTRA_DATA_HEALTHDATA_VALUE));
                sendEventToJS(context, BleConstants.BLE_HEALTHDATA_CHANGE_EVENTNAME, params);
                break;
            }
            case BleConstants.ACTION_BLE_HEALTHCURRENT_CHANGE: {
                // The current health data arrives as a Serializable extra and converts itself with
                // toReactMap, so its field layout in JS is set by that method.
                CustomizeType.HealthCurrentData mHealthCurrentData = (CustomizeType.HealthCurrentData) intent.getExtras().getSerializable(BleConstants.EXTRA_DATA_HEALTHDATA_CURRENT); //接收物件
                sendEventToJS(context, BleConstants.BLE_HEALTHCURRENT_CHANGE_EVENTNAME, mHealthCurrentData.toReactMap());
                break;
            }
            case BluetoothAdapter.ACTION_STATE_CHANGED: {
                // A missing EXTRA_STATE yields BluetoothAdapter.ERROR, which matches none of the
                // four cases below.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Stays empty for any state outside the four cases, but the event is still sent
                // with the raw int value.
                String stringState = "";
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        stringState = "off";
                        // When the adapter is off, BLEService is started with
                        // ACTION_BT_CLOSED_MANUALLY so it can react to the loss of Bluetooth.
                        Intent offIntent = new Intent(context, BLEService.class);
                        offIntent.setAction(BleConstants.ACTION_BT_CLOSED_MANUALLY);
                        MyService.startService(context, offIntent);


                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stringState = "turning_off";

                        //Close GATT
                        Intent closingIntent = new Intent(context, BLEService.class);
                        // The turning-off stage sends a separate ACTION_BT_CLOSING, so the service
                        // gets it before the final off state.
                        closingIntent.setAction(BleConstants.ACTION_BT_CLOSING);
                        MyService.startService(context, closingIntent);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        stringState = "on";

                        Log.d(TAG, "BypassReceiver: ACTION_BOOT_COMPLETED || ACTION_USER_PRESENT");
                        // No action is set, so BLEService receives a plain start once the adapter
                        // is back on.
                        Intent serviceIntent = new Intent(context, BLEService.class);
                        MyService.startService(context, serviceIntent);
                        break;
                    // Turning on only updates the reported state; the service is started later, on
                    // STATE_ON.
                    case BluetoothAdapter.STATE_TURNING_ON:
                        stringState = "turning_on";
                        break;
                }

                // Every adapter change is reported to JS with both the text name and the integer
                // state.
                WritableMap params = Arguments.createMap();
                params.putString(BleConstants.BTSTATECHANGE_STATE_NAME, stringState);
                params.putInt(BleConstants.BTSTATECHANGE_STATEVALUE_NAME, state);
                Log.d(TAG, "state: " + stringState);
                sendEventToJS(context, BleConstants.BTSTATECHANGE_EVENTNAME, params);

                break;
            }

            // Boot and user-present start BLEService with no action, the same intent as STATE_ON.
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_USER_PRESENT: {
                Intent serviceIntent = new Intent(context, BLEService.class);
                MyService.startService(context, serviceIntent);
                break;
            }
            // Time and timezone changes share one service action, so BLEService handles both the
            // same way.
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED: {
                Intent timeIntent = new Intent(context, BLEService.class);
                timeIntent.setAction(BleConstants.ACTION_BLESERVICE_TIMECHANGE);
                MyService.startService(context, timeIntent);
                break;
            }
            case Intent.ACTION_LOCALE_CHANGED: {
                // A locale change is passed to BLEService as its own action.
                Intent langIntent = new Intent(context, BLEService.class);
                langIntent.setAction(BleConstants.ACTION_BLESERVICE_LANGUAGECHANGE);
                MyService.startService(context, langIntent);
                break;
            }
            case BleConstants.ACTION_BLE_DATECHANGE: {
                // Updates notifications, rebuilds the current health data for the new day with
                // onDateChanged(context, true), pushes it to JS, and then schedules the next
                // date-change alarm through BLEService.
                NotificationUtils.onDateChanged(context);

                CustomizeType.HealthCurrentData healthCurrentData = CustomizeType.HealthCurrentData.onDateChanged(context, true);
                sendEventToJS(context, BleConstants.BLE_HEALTHCURRENT_CHANGE_EVENTNAME, healthCurrentData.toReactMap());
                BLEService.setupDateChangeAlarm(context);
                break;
            }

            // Any other action is ignored.
            default: {
            }

        }
    }

    /**
     * The application context must be MainApplication for the cast to succeed, and it supplies the
     * current ReactContext.
     */
    private void sendEventToJS(Context context, String eventName, @Nullable WritableMap params) {
        ReactContext reactContext = ((MainApplication) context.getApplicationContext()).getReactContext();
        // Emits only when a React context exists and its Catalyst instance is active; otherwise
        // the event is dropped, not queued, so JS never receives it.
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }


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
