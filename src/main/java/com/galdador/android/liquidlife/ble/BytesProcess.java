package com.galdador.android.liquidlife.ble;

import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;

public class BytesProcess {

    private static final String TAG = "BytesProcess";



    /**
     * Keeps the low 8 bits, the same as uint8ToByte. 300 becomes 0x2C and -1 becomes 0xFF.
     */
    public static byte int8ToByte(int src) {
        return (byte) (src & 0xFF);
    }

    public static byte uint8ToByte(int src) {
        return (byte) (src & 0xFF);
    }

    /**
     * int16ToByte, Little endian.
     */
    public static byte[] int16ToByte(int src) {
        byte[] targets = new byte[2];
        targets[0] = (byte) (src & 0xFF);
        targets[1] = (byte) ((src >> 8) & 0xFF);
        return targets;
    }

    /**
     * uint16ToByte, Little endian.
     */
    public static byte[] uint16ToByte(int src) {
        byte[] targets = new byte[2];
        targets[0] = (byte) (src & 0xFF);
        targets[1] = (byte) ((src >> 8) & 0xFF);
        return targets;
    }

    /**
     * int32ToByte, Little endian.
     */
    public static byte[] int32ToByte(int src) {
        byte[] targets = new byte[4];
        targets[3] = (byte) ((src >> 24) & 0xFF);
        targets[2] = (byte) ((src >> 16) & 0xFF);
        targets[1] = (byte) ((src >> 8) & 0xFF);
        targets[0] = (byte) (src & 0xFF);
        return targets;
    }

    /**
     * uint32ToByte, Little endian.
     */
    public static byte[] uint32ToByte(long longSrc) {
        // Masking to 32 bits first makes negative input wrap: -1 gives FF FF FF FF.
        long src = (longSrc & 0xFFFFFFFFL);
        byte[] targets = new byte[4];
        targets[3] = (byte) (src >> 24 & 0xFF);
        targets[2] = (byte) (src >> 16 & 0xFF);
        targets[1] = (byte) (src >> 8 & 0xFF);
        targets[0] = (byte) (src & 0xFF);
        return targets;
    }

    /**
     * longToByte, Little endian, low 32 bits only.
     */
    public static byte[] longToByte(long longSrc) {
        // Upper bits beyond 32 are dropped, so values of 2^32 or more wrap.
        long src = (longSrc & 0xFFFFFFFFL);
        byte[] targets = new byte[4];
        targets[3] = (byte) (src >> 24 & 0xFF);
        targets[2] = (byte) (src >> 16 & 0xFF);
        targets[1] = (byte) (src >> 8 & 0xFF);
        targets[0] = (byte) (src & 0xFF);
        return targets;
    }


    public static byte[] stringToByte(String value) {
        byte[] strBytes = null;
        try {
            Log.d(TAG, "stringToByte value:" + value);
            int length = value.length();
            // The byte count can exceed value.length() for non-ASCII text. Returns null if
            // encoding throws. A null value throws NullPointerException, which is not caught.
            strBytes = value.getBytes("UTF-8");
            Log.d(TAG, "stringToByte strBytes hex value:" + BleUtils.byteToStringBuilder(strBytes));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strBytes;
    }
    public static boolean byteToBoolean(byte src) {
        return src==1;
    }

    /**
     * byteToLong, Little endian: LSB first byte.
     */
    public static long byteToLong(byte[] src) {
        // Each shifted byte is masked to strip its sign extension. The top mask is a long, so the
        // result is the unsigned 32-bit value. Needs at least 4 bytes.
        return 0xFF000000L & ((src[3]) << 24)
                | 0xFF0000 & ((src[2]) << 16)
                | 0xFF00 & ((src[1]) << 8)
                | 0xFF & src[0];
    }

    /**
     * byteTouint32, Little endian: LSB first byte.
     */
    public static int byteTouint32(byte[] src) {
        return 0xFF000000 & ((src[3]) << 24)
                | 0xFF0000 & ((src[2]) << 16)
                | 0xFF00 & ((src[1]) << 8)
                | 0xFF & src[0];
    }

    /**
     * byteToint32, Little endian: LSB first byte.
     */
    public static int byteToint32(byte[] src) {
        return 0xFF000000 & ((src[3]) << 24)
                | 0xFF0000 & ((src[2]) << 16)
                | 0xFF00 & ((src[1]) << 8)
                | 0xFF & src[0];
    }

    /**
     * byteTouint16, Little endian: LSB first byte.
     */
    public static int byteTouint16(byte[] src) {
        // Result is in 0..65535. For example, {0x34, 0x12} gives 0x1234.
        return 0xFF00 & ((src[1]) << 8)
                | 0xFF & src[0];
    }

    /**
     * byteToint16, Little endian: LSB first byte.
     */
    public static int byteToint16(byte[] src) {
        // src[1] is not masked, so its sign carries: {0xFF, 0xFF} gives -1.
        return (src[1] << 8)
                | 0xFF & src[0];
    }

    public static int byteTouint8(byte[] src) {
        return 0xFF & src[0];
    }

    public static int byteTouint8(byte src) {
        return 0xFF & src;
    }

    public static int byteToint8(byte[] src) {
        return 0xFF & src[0];
    }

    public static int byteToint8(byte src) {
        return 0xFF & src;
    }

    /**
     * Merge two byte arrays into one byteArray.
     *
     * @param startIndex: Specify the startIndex for merging into old array.
     */

    public static byte[] mergeBytes(byte[] oldValue, byte[] value, int startIndex) {
        // Writes into and returns oldValue itself. oldValue must hold startIndex + value.length
        // bytes or arraycopy throws.
        System.arraycopy(value, 0, oldValue, startIndex, value.length);
        return (oldValue);
    }

    /**
     * Copies 4 bytes of oldValue, starting at startIndex, into targets.
     */
    public static byte[] splitBytes(byte[] targets, byte[] oldValue, int startIndex) {
        // oldValue needs at least startIndex + 4 bytes, and targets at least 4.
        int itemLength = 4;
        System.arraycopy(oldValue, startIndex, targets, 0, itemLength);
        return targets;
    }

    public static void byteToString(String tag, byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder(bytes.length);
        for (byte byteChar : bytes) {
            stringBuilder.append(String.format("%02X ", byteChar));
        }
        Log.e("BLE_DEBUG", tag + " : " + stringBuilder.toString());
    }

    public static String byteToHex(byte[] valueByte) {

        // Signum 1 reads the bytes as unsigned. Padding to 32 hex digits fits a 16-byte value;
        // longer input is not cut.
        String chipid = new BigInteger(1, valueByte).toString(16);
        while (chipid.length() < 32) {
            chipid = "0" + chipid;
        }
        return chipid;
    }

    /**
     * byteToint32, Big endian: MSB first byte.
     */
    public static int byteToint32(byte[] src, int startIndex) {
        // Reads four bytes from startIndex, most significant first, unlike the little-endian
        // overloads above.
        return 0xFF000000 & ((src[startIndex]) << 24)
                | 0xFF0000 & ((src[startIndex + 1]) << 16)
                | 0xFF00 & ((src[startIndex + 2]) << 8)
                | 0xFF & src[startIndex + 3];
    }

    public static String byteToBirthDay(byte[] dataValue) {
        // The first two bytes are the year, high byte first. Month and day are appended with two
        // digits each, so 1985, 4, 12 gives "19850412".
        String num = String.valueOf(dataValue[0] << 8 & 0xFF00 | dataValue[1] & 0xFF);
        num = num.concat(String.format("%02d", dataValue[2] & 0xFF));
        num = num.concat(String.format("%02d", dataValue[3] & 0xFF));
        return num;
    }

}
