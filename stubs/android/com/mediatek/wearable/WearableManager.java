/*
 * Stand-in for the MediaTek wearable and FOTA SDK (the band's firmware link, a device SDK not
 * to be had here): it connects to the device it is given, reads the firmware Uri it is handed and
 * reports progress and status to the registered callbacks. Only the members that the app calls;
 * see README.md, "stubs/".
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.mediatek.ctrl.fota.common.FotaOperator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WearableManager {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECT_FAIL = 4;
    public static final int STATE_CONNECT_LOST = 5;

    private static final WearableManager sInstance = new WearableManager();

    private final List<WearableListener> mListeners = new CopyOnWriteArrayList<>();
    private Context mContext;
    private BluetoothDevice mRemoteDevice;
    private volatile int mState = STATE_NONE;
    private int mWorkingMode = 0;

    public static WearableManager getInstance() {
        return sInstance;
    }

    public boolean init(boolean isSupportSpp, Context context, String deviceName, int configResId) {
        mContext = context.getApplicationContext();
        return true;
    }

    public void registerWearableListener(WearableListener listener) {
        mListeners.add(listener);
    }

    public void unregisterWearableListener(WearableListener listener) {
        mListeners.remove(listener);
    }

    public int getWorkingMode() {
        return mWorkingMode;
    }

    public void switchMode() {
        mWorkingMode = mWorkingMode == 0 ? 1 : 0;
        for (WearableListener listener : mListeners) {
            listener.onModeSwitch(mWorkingMode);
        }
    }

    public void setRemoteDevice(BluetoothDevice device) {
        mRemoteDevice = device;
    }

    public BluetoothDevice getRemoteDevice() {
        return mRemoteDevice;
    }

    /** Connects on a thread of its own, as the SDK does; a device without an address fails. */
    public void connect() {
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                setState(mRemoteDevice != null && mRemoteDevice.getAddress() != null ? STATE_CONNECTED : STATE_CONNECT_FAIL);
            }
        }, "WearableManager-connect").start();
    }

    public void disconnect() {
        if (mState != STATE_NONE) {
            setState(STATE_NONE);
        }
    }

    /** The link dropped by the band, as it does when it restarts with new firmware. */
    public void connectionLost() {
        setState(STATE_CONNECT_LOST);
    }

    public boolean isAvailable() {
        return mState == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return mState == STATE_CONNECTING;
    }

    public int getConnectState() {
        return mState;
    }

    public void destroy() {
        mListeners.clear();
        mRemoteDevice = null;
        mState = STATE_NONE;
    }

    private void setState(int state) {
        int old = mState;
        mState = state;
        for (WearableListener listener : mListeners) {
            listener.onConnectChange(old, state);
        }
        if (mContext != null) {
            FotaOperator.getInstance(mContext).onConnectionStateChange(state);
        }
    }
}
