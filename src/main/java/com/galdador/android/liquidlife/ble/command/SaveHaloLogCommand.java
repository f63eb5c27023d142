/*
 * Stores one text log under a caller-given name, then starts a log upload. The constructor only
 * keeps the context, text and name. execute does the work: it writes the file through
 * WriteFileUtils, then calls UploadLogReportTask, so the upload is started after the write call
 * returns.
 */
package com.galdador.android.liquidlife.ble.command;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.galdador.android.liquidlife.ble.WriteFileUtils;
import com.galdador.android.liquidlife.sync.UploadLogReportTask;

public class SaveHaloLogCommand implements Command {

    private final static String TAG = "SaveHaloLogCommand";
    private Context mContext;
    private String mData;
    private String mName;

    public SaveHaloLogCommand(Context context, String data, String name) {
        mContext = context;
        mData = data;
        mName = name;
    }

    @Override
    public void execute() throws RemoteException {
        Log.d(TAG, "SaveHaloLogCommand-execute!");
        // Null or empty text skips both the write and the upload, so no empty log file is created
        // and no upload is started for it.
        if (mData != null && mData.length() > 0) {
            Log.d(TAG, "SaveHaloLogCommand-execute! mName = " + mName);
            WriteFileUtils.WriteLogFile(mContext, mData, mName);
            UploadLogReportTask.uploadLogReport(mContext, true);
        }
    }
}
