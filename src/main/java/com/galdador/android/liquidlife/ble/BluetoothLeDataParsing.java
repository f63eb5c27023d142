/*
 * Builds the byte packets sent to the BLE device and reads one reply format. Each create method
 * returns a three-byte header of [id, 0, payload length] followed by the payload, with multi-byte
 * numbers written low byte first. Byte conversion is delegated to BytesProcess, whose int8ToByte
 * keeps only the low 8 bits. The methods share no state, so they can be called in any order.
 */
package com.galdador.android.liquidlife.ble;

import android.util.Log;

public class BluetoothLeDataParsing {
    private static final String TAG = "BluetoothLeDataParsing";

    public static byte[] createByteSystemCommand(int commandId) {
        return BytesProcess.int16ToByte(commandId);
    }

    /**
     * Reads src[0] | src[1] << 8 as an unsigned value, so {0x05, 0x01} gives 261; value needs at
     * least two bytes.
     */
    public static int parseSystemCommand(byte[] value) {
        return BytesProcess.byteTouint16(value);
    }

    /**
     * Header id 0 with a 4-byte payload of whole seconds since the epoch; longToByte keeps only
     * the low 32 bits, little endian.
     */
    public static byte[] createByteUTC() {
        long currentTime = System.currentTimeMillis() / 1000;
        byte[] utcTime = BytesProcess.longToByte(currentTime);
        byte[] value = {
                0,
                0,
                BytesProcess.int8ToByte(4),

                utcTime[0],
                utcTime[1],
                utcTime[2],
                utcTime[3],

        };
        return value;
    }

    /**
     * One-byte payload; appdata above 255 keeps only its low 8 bits, so 300 is sent as 44.
     */
    public static byte[] createByteAPPGeneral(byte appId, int appdata) {
        byte[] value = {
                appId,
                0,
                BytesProcess.int8ToByte(1),

                BytesProcess.int8ToByte(appdata),
        };
        return value;
    }

    /**
     * Two-byte payload, low byte first: 1500 gives 0xDC, 0x05; higher bits are dropped.
     */
    public static byte[] createByteAPPWeight(byte appId, int appdata) {
        byte[] value = {
                appId,
                0,
                BytesProcess.int8ToByte(2),

                (byte) (appdata & 0xff),
                (byte) ((appdata >> 8) & 0xff),
        };
        return value;
    }

    /**
     * Four-byte payload, low byte first, so the full int is sent; createByteAPPSport below builds
     * the same layout.
     */
    public static byte[] createByteAPPGoal(byte appId, int appdata) {
        byte[] value = {
                appId,
                0,
                BytesProcess.int8ToByte(4),

                (byte) (appdata & 0xff),
                (byte) ((appdata >> 8) & 0xff),
                (byte) ((appdata >> 16) & 0xff),
                (byte) ((appdata >> 24) & 0xff),
        };
        return value;
    }

    /**
     * Reads appdata's decimal digits as yyyyMMdd: 19850412 gives year 1985 sent as 0xC1, 0x07,
     * then month 4 and day 12, four payload bytes in all; fewer than seven digits throws an
     * exception.
     */
    public static byte[] createByteAPPBirthday(byte appId, int appdata) {
        byte[] value = new byte[7];
        String strData = String.valueOf(appdata);
        int year = Integer.parseInt(strData.substring(0, 4));
        int month = Integer.parseInt(strData.substring(4, 6));
        int day = Integer.parseInt(strData.substring(6));

        value[0] = appId;
        value[1] = 0;
        value[2] = BytesProcess.int8ToByte(4);

        value[3] = (byte) (year & 0xff);
        value[4] = (byte) ((year >> 8) & 0xff);
        value[5] = (byte) (month & 0xff);
        value[6] = (byte) (day & 0xff);


        return value;
    }


    public static byte[] createByteSoftID() {
        byte[] sid = BleUtils.getMD5("" + System.currentTimeMillis());
        Log.d(TAG, "setSoftID sid:" + sid.length + "sid value:" + BleUtils.byteToStringBuilder(sid));

        // Header id 7 and a 16-byte payload slot hold the digest of the current millisecond time
        // string.
        byte[] value = new byte[19];

        value[0] = 7;
        value[1] = 0;
        value[2] = BytesProcess.int8ToByte(16);

        // Copies at most 16 digest bytes and only indexes inside sid; slots past a shorter digest
        // keep their zero from the new array.
        for (int i = 0; i <= 15; i++)
            if (i <= sid.length - 1)
                value[i + 3] = sid[i];
        return value;
    }

    public static byte[] createByteAPPSport(byte appId, int appdata) {
        byte[] value = {
                appId,
                0,
                BytesProcess.int8ToByte(4),

                (byte) (appdata & 0xff),
                (byte) ((appdata >> 8) & 0xff),
                (byte) ((appdata >> 16) & 0xff),
                (byte) ((appdata >> 24) & 0xff),
        };
        return value;
    }
}
