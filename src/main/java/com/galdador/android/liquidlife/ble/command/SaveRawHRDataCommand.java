/*
 * Writes a batch of raw heart-rate records to a file as text. The constructor keeps a shallow copy
 * of the list with a status and a name. execute turns each non-null record into one line through
 * toString and passes the joined text to WriteFileUtils.WriteFile, labelled RawHRData.
 */
package com.galdador.android.liquidlife.ble.command;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.ble.WriteFileUtils;

import java.util.ArrayList;

public class SaveRawHRDataCommand implements Command {

    private ArrayList<CustomizeType.RawHRStruct> mList = new ArrayList<CustomizeType.RawHRStruct>();
    private Context mContext;
    private static final String TAG = "SaveRawStepDataCommand";
    private int mStatus = 0;
    private String mName;


    public SaveRawHRDataCommand(Context context,
                                ArrayList<CustomizeType.RawHRStruct> list, int status, String name) {

        mContext = context;
        // After cloning, later adds or removes on the caller's list do not change what execute
        // writes, though the record objects themselves are still shared.
        mList = (ArrayList<CustomizeType.RawHRStruct>)list.clone();
        mStatus = status;
        mName = name;
    }

    @Override
    public void execute() throws RemoteException {
        Log.d(TAG, "SaveRawHRDataCommand-execute!");

        // An empty list writes nothing. Null entries in a non-empty list are skipped, so a list
        // holding only nulls still calls WriteFile with an empty string.
        if (mList != null && mList.size() > 0) {

            String msg = "";

            for (int w = 0; w < mList.size(); w++) {

                CustomizeType.RawHRStruct data = mList.get(w);

                if (data != null) {
                    Log.d(TAG, "[" + w + "]:" + data.toString());
                    msg = msg + data.toString() + "\n";
                }
            }

            WriteFileUtils.WriteFile(mContext, msg, mStatus, mName, "RawHRData");
        }
    }
}
