/*
 * Stand-in for the MediaTek wearable and FOTA SDK (the band's firmware link, a device SDK not
 * to be had here): it connects to the device it is given, reads the firmware Uri it is handed and
 * reports progress and status to the registered callbacks. Only the members that the app calls;
 * see README.md, "stubs/".
 */
package com.mediatek.ctrl.fota.common;

import android.content.Context;
import android.net.Uri;

import com.mediatek.wearable.WearableManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FotaOperator {
    public static final int STATUS_TRANSFER_ERROR = -1;
    public static final int STATUS_SENT = 2;
    public static final int STATUS_UPDATE_SUCCESS = 3;

    private static final int PACKET_SIZE = 512;
    private static FotaOperator sInstance;

    private final Context mContext;
    private final List<IFotaOperatorCallback> mCallbacks = new CopyOnWriteArrayList<>();

    private FotaOperator(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized FotaOperator getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FotaOperator(context);
        }
        return sInstance;
    }

    public void registerFotaCallback(IFotaOperatorCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterFotaCallback(IFotaOperatorCallback callback) {
        mCallbacks.remove(callback);
    }

    public void onConnectionStateChange(int state) {
        for (IFotaOperatorCallback callback : mCallbacks) {
            callback.onConnectionStateChange(state);
        }
    }

    /**
     * Sends the firmware at uri over the link in packets, reporting the share sent; a link that
     * is not up, or a file that can't be read, is a transfer error.
     */
    public void sendFotaFirmwareData(final int method, final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] firmware;
                try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
                    firmware = in.readAllBytes();
                } catch (IOException | RuntimeException e) {
                    status(STATUS_TRANSFER_ERROR);
                    return;
                }
                int lastPercent = -1;
                for (int sent = 0; sent < firmware.length; ) {
                    if (!WearableManager.getInstance().isAvailable()) {
                        status(STATUS_TRANSFER_ERROR);
                        return;
                    }
                    sent = Math.min(sent + PACKET_SIZE, firmware.length);
                    int percent = (int) (100L * sent / firmware.length);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        for (IFotaOperatorCallback callback : mCallbacks) {
                            callback.onProgress(percent);
                        }
                    }
                }
                status(STATUS_SENT);
                status(STATUS_UPDATE_SUCCESS);
                // The band restarts with the new firmware, dropping the link.
                WearableManager.getInstance().connectionLost();
            }
        }, "FotaOperator-send").start();
    }

    private void status(int status) {
        for (IFotaOperatorCallback callback : mCallbacks) {
            callback.onStatusReceived(status);
        }
    }
}
