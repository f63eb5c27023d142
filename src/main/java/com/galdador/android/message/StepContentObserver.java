/*
 * Reacts to content changes by summing the values of all health records of type 1 read through
 * BLEDBConstants. It then uses that total to refresh an ongoing notification when enabled, and
 * posts an achievement notification once the total reaches the stored steps goal.
 */
package com.galdador.android.message;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;

import java.util.ArrayList;

public class StepContentObserver extends ContentObserver {
    private static final String TAG = "StepContentObserver";
    private Context mContext;

    public StepContentObserver(Handler handler, Context c) {
        super(handler);
        mContext = c;
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.i(TAG, "-------------step has changed-------------");
        int steps = 0;
        ArrayList<CustomizeType.HealthDataStruct> data = BLEDBConstants.HealthData.getHealthDataFromCPByType(mContext,
                1);
        // A null list is treated as empty, so steps stays 0.
        int size = (data == null) ? 0 : data.size();
        for (int i = 0; i < size; i++) {
            steps += data.get(i).getValue();
        }

        if (NotificationUtils.isEnableOngoing(mContext)) {
            NotificationUtils.addOngoingNotification(mContext, Integer.toString(steps), "0");
        }

        String stepsGoal = NotificationUtils.getStepsGoal(mContext);
        // parseInt throws NumberFormatException if the stored goal is not a plain integer. Because
        // the check runs on every change, a goal of 8000 with a total of 8000 or more posts the
        // achievement notification each time.
        if (steps >= Integer.parseInt(stepsGoal)) {
            NotificationUtils.addAchievedNotification(mContext);
        }

    }
}
