package com.galdador.android.liquidlife.ble;

import com.galdador.android.liquidlife.AndroidHost;
import com.galdador.android.liquidlife.db.BLEDBConstants;

/** Reads the device-info row that the band's answers fill. */
final class BLEDBConstantsAccess {
    static String firmware() {
        CustomizeType.DeviceInfoStruct info = BLEDBConstants.DeviceInfo.getDeviceInfoFromCP(AndroidHost.app());
        return info == null ? "" : String.valueOf(info.firmware_revision);
    }
}
