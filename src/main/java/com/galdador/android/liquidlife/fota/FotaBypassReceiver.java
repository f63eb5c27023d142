/*
 * Turns two FOTA broadcasts into JS events. The receiver lists its actions so that
 * MyService.registerReceiver can register it. onReceive copies the single integer extra of each
 * broadcast into a map and sends it as onFotaStatusChange or onFotaProgressChange.
 */
package com.galdador.android.liquidlife.fota;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.galdador.android.liquidlife.MyBroadcastReceiver;
import com.galdador.android.message.NotificationUtils;

/**
 * Relays FotaService's status and progress broadcasts to the React Native side.
 */
public class FotaBypassReceiver extends MyBroadcastReceiver {
    private static final String TAG = "FotaBypassReceiver";

    public static final String ACTION_FOTA_STATUS_STAGE = "com.galdador.android.liquidlife.fota.ACTION_FOTA_STATUS_STAGE";
    public static final String ACTION_FOTA_PROGRESS_CHANGE = "com.galdador.android.liquidlife.fota.ACTION_FOTA_PROGRESS_CHANGE";

    @Override
    public String[] actions() {
        return new String[]{
                ACTION_FOTA_STATUS_STAGE,
                ACTION_FOTA_PROGRESS_CHANGE
        };
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "FotaBypassReceiver " + action);
        // Built before the action check; an action other than the two listed sends nothing.
        WritableMap params = Arguments.createMap();
        if (ACTION_FOTA_STATUS_STAGE.equals(action)) {
            // A missing status extra is sent as 0.
            params.putInt("fota_status", intent.getIntExtra("fota_status", 0));
            NotificationUtils.sendEventToJS(context.getApplicationContext(), "onFotaStatusChange", params);
        } else if (ACTION_FOTA_PROGRESS_CHANGE.equals(action)) {
            // Likewise, a missing progress extra is sent as 0.
            params.putInt("fota_progress", intent.getIntExtra("fota_progress", 0));
            NotificationUtils.sendEventToJS(context.getApplicationContext(), "onFotaProgressChange", params);
        }
    }
}
