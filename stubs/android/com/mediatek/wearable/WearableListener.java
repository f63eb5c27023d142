/*
 * Stand-in for the MediaTek wearable and FOTA SDK (the band's firmware link, a device SDK not
 * to be had here): it connects to the device it is given, reads the firmware Uri it is handed and
 * reports progress and status to the registered callbacks. Only the members that the app calls;
 * see README.md, "stubs/".
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;

public interface WearableListener {
    void onDeviceChange(BluetoothDevice newDevice);

    void onModeSwitch(int newMode);

    void onConnectChange(int oldState, int newState);

    void onDeviceScan(BluetoothDevice scannedDevice);
}
