/*
 * Reacts to broadcasts announcing changes on the BLE system, app-data and health-data services.
 * Only system-service changes lead to work: the command ID carried in the intent selects between
 * confirming a forgotten device, showing a find-my-phone notification, handing sport and
 * questionnaire events to GomoreService, or starting BLEService for a bug report. The other two
 * actions are only logged.
 */
package com.galdador.android.liquidlife.ble;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galdador.android.liquidlife.MyBroadcastReceiver;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.gomore.GomoreService;
import com.galdador.android.message.NotificationUtils;

public class BLEEventReceiver extends MyBroadcastReceiver {
    private final static String TAG = "BLEEventReceiver";

    @Override
    public String[] actions() {
        // The three actions onReceive switches on; any other action falls through the switch with
        // no effect.
        return new String[] {
                BleConstants.ACTION_BLE_SYSTEMSERVICE_CHANGE,
                BleConstants.ACTION_BLE_APPDATASERVICE_CHANGE,
                BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE
        };
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "BLEEventReceiver " + action);

        switch(action) {
            case BleConstants.ACTION_BLE_SYSTEMSERVICE_CHANGE:
                // A missing command ID reads as -1 and is handled only if a case constant equals
                // it; otherwise nothing happens beyond the log.
                int commandID = intent.getIntExtra(BleConstants.EXTRA_DATA_SYSTEM_COMMANDID, -1);
                String value = intent.getStringExtra(BleConstants.EXTRA_DATA_SYSTEM_VALUE);
                Log.d(TAG, "BLEEventReceiver: ACTION_BLE_SYSTEMSERVICE_CHANGE commandID:"+commandID + ",value:" + value);

                switch(commandID) {
                    case BleConstants.SYSTEM_EVENT_FORGET_DEVICE: { // forget device
                        Log.d(TAG, "BLEEventReceiver: ACTION_BLE_SYSTEMSERVICE_CHANGE-SYSTEM_EVENT_FORGET_DEVICE");
                        try {
                            // Waits one second on the receiving thread before announcing
                            // completion, so listeners for ACTION_FORGETDEVICE_COMPLETE hear it
                            // only after that delay; an interrupt just cuts the wait short, and
                            // the broadcast is still sent.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Intent forgetDoneIntent = new Intent(BleConstants.ACTION_FORGETDEVICE_COMPLETE);
                        context.sendBroadcast(forgetDoneIntent);
                        break;
                    }
                    case BleConstants.SYSTEM_EVENT_FACTORY_RESET: { // factory reset
                        Log.d(TAG, "BLEEventReceiver: ACTION_BLE_SYSTEMSERVICE_CHANGE-SYSTEM_EVENT_FACTORY_RESET");
                        // Factory reset is only logged here.
                        break;
                    }
                    case BleConstants.SYSTEM_EVENT_FINDPHONE: { // find phone
                        Log.d(TAG, "BLEEventReceiver: ACTION_BLE_SYSTEMSERVICE_CHANGE-SYSTEM_EVENT_FINDPHONE");
                        NotificationUtils.showFindMyPhoneNotification(context);
                        break;
                    }
                    case BleConstants.SYSTEM_EVENT_SPORTMODE_RUNNING:
                    case BleConstants.SYSTEM_EVENT_SPORTMODE_CYCLING:
                    case BleConstants.SYSTEM_EVENT_QUESTIONNAIRE: {
                        // The whole intent is passed on, command ID and value extras included, so
                        // these three commands share one handler.
                        GomoreService.handleBleSystemEvent(context, intent);
                        break;
                    }
                    case BleConstants.SYSTEM_EVENT_BUGREPORT_REQUEST: { // bug report request
                        Intent bugReportIntent = new Intent(context, BLEService.class);
                        // The action tells BLEService which job to run; MyService.startService is
                        // the helper used to start it.
                        bugReportIntent.setAction(BleConstants.ACTION_BLESERVICE_BUGREPORT);
                        MyService.startService(context, bugReportIntent);
                        break;
                    }
                }
                break;
            case BleConstants.ACTION_BLE_APPDATASERVICE_CHANGE:
                Log.d(TAG, "BLEEventReceiver: ACTION_BLE_APPDATASERVICE_CHANGE");
                break;

            case BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE:
                Log.d(TAG, "BLEEventReceiver: ACTION_BLE_HEALTHDATASERVICE_CHANGE");
                break;
        }
    }
}
