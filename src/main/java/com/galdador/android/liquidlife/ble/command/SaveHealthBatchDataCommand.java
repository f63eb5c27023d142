/*
 * Saves a batch of health samples to the database and tags each sample with an activity type. The
 * constructor stamps the type onto every item of a shallow copy of the given list and keeps the
 * epoch time of the last item. execute first updates the stored activity at that epoch time when
 * the type is nonzero, then saves the whole batch through BLEDBConstants.HealthData. Because the
 * copy is shallow, the caller's own items also carry the new status afterwards.
 */
package com.galdador.android.liquidlife.ble.command;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;

import java.util.ArrayList;
import java.util.Calendar;

public class SaveHealthBatchDataCommand implements Command {

    private ArrayList<CustomizeType.HealthDataStruct> mBatchList = new ArrayList<CustomizeType.HealthDataStruct>();
    private final Context mContext;
    private static final String TAG = "SaveBatchRawStepCommand";
    private int activityType = 0;
    /**
     * Epoch time of the list's last item, cast to int, because each loop pass overwrites it. It
     * stays 0 when the list is empty.
     */
    private int epochtime;

    public SaveHealthBatchDataCommand(Context context,
                                      ArrayList<CustomizeType.HealthDataStruct> list, int activityType) {
        mContext = context;
        this.activityType = activityType;
        // Shallow copy: the contained items are updated in place
        ArrayList<CustomizeType.HealthDataStruct> temp = (ArrayList<CustomizeType.HealthDataStruct>) list.clone();
        for (CustomizeType.HealthDataStruct data : temp) {
            data.setStatus(activityType);
            epochtime = (int)data.getEpochTime();
            mBatchList.add(data);
        }
    }

    @Override
    public void execute() throws RemoteException {
        Log.d(TAG, "SaveHealthBatchDataCommand-execute!");
        // Type 0 means there is no activity to mark, so only the batch save runs. Otherwise the
        // update at epochtime runs before the batch insert.
        if (activityType != 0) {
            Log.d(TAG, "Meet activityType: " + activityType + ", in " + epochtime);
            BLEDBConstants.HealthData.updateActivityByEpochtime(mContext, epochtime, activityType);
        }
        BLEDBConstants.HealthData.saveHealthDataFromCP(mContext, mBatchList);
    }

    /**
     * True when currentTimeMillis falls in the local calendar day that contains epochSeconds. The
     * seconds are multiplied by 1000 to get milliseconds, cut back to midnight, and one day is
     * added for the end; the range is half-open. Example: epochSeconds at 15:00 on some day
     * matches any millisecond from 00:00 that day up to, but not including, 00:00 the next day.
     */
    private boolean isSameDay(long epochSeconds, long currentTimeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSeconds * 1000);

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long dayStartTimeMillis = c.getTimeInMillis();

        c.add(Calendar.DATE, 1);
        long dayEndTimeMillis = c.getTimeInMillis();

        return currentTimeMillis >= dayStartTimeMillis && currentTimeMillis < dayEndTimeMillis;
    }
}
