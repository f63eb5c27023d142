/*
 * Stand-in for the MediaTek wearable and FOTA SDK (the band's firmware link, a device SDK not
 * to be had here): it connects to the device it is given, reads the firmware Uri it is handed and
 * reports progress and status to the registered callbacks. Only the members that the app calls;
 * see README.md, "stubs/".
 */
package com.mediatek.ctrl.fota.common;

public interface IFotaOperatorCallback {
    void onFotaVersionReceived(FotaVersion version);

    void onCustomerInfoReceived(String information);

    void onStatusReceived(int status);

    void onConnectionStateChange(int newConnectionState);

    void onProgress(int progress);
}
