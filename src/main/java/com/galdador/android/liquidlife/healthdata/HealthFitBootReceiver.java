/*
 * After boot completes, starts HealthFitService with the BOOT extra set to true, but only when
 * SPDbTool returns a null paired address. With a paired address stored, it only logs.
 */
package com.galdador.android.liquidlife.healthdata;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galdador.android.liquidlife.MyBroadcastReceiver;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.db.SPDbTool;

public class HealthFitBootReceiver extends MyBroadcastReceiver {

    /**
     * The extra key that this receiver sets to true on the start intent it sends to
     * HealthFitService.
     */
    public static final String EXTRA_BOOT = "BOOT";

    private static final String TAG = HealthFitBootReceiver.class.getSimpleName();

    @Override
    public String[] actions() {
        return new String[]{
                Intent.ACTION_BOOT_COMPLETED
        };
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            String address = SPDbTool.BLEAddressSP.getBLEAddressSP(context);
            Log.d(TAG, "Boot complete, paired address: " + address);

            // Start the fit service only when no device is paired.
            if (null == address) {
                Intent i = new Intent(context, HealthFitService.class);
                i.putExtra(EXTRA_BOOT, true);
                MyService.startService(context, i);
            }
        }
    }
}
