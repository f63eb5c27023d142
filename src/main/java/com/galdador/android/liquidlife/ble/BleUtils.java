/*
 * Static helpers for the BLE code. They cover hex conversions for logging and payloads, an MD5
 * digest, epoch seconds for the next occurrence of a wall-clock time, detection of a batch-data
 * end marker, and byte array concatenation. None of them keeps state.
 */
package com.galdador.android.liquidlife.ble;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

class BleUtils {

    private static final String TAG = "BleUtils";
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String byteToHex(byte b) {
        char[] hexChars = new char[2];
        // Masking gives 0..255, so negative bytes still index the table correctly: (byte)0xAB
        // gives v = 171, then "A" then "B".
        int v = b & 0xFF;
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        return new String(hexChars);
    }

    public static String byteToHex(byte[] valueByte) {
        // Signum 1 reads the bytes as an unsigned number, so leading zero bytes are dropped, and
        // toString gives lowercase hex, unlike the uppercase of byteToHex(byte).
        BigInteger bi = new BigInteger(1, valueByte);
        String hex = bi.toString(16);
        // left-pad to at least 32 hex digits
        while(hex.length() < 32){
            hex = "0" + hex;
        }
        // Inputs over 16 bytes are not cut, and an empty array yields 32 zeros; for example {0x0A}
        // gives 31 zeros followed by "a".
        return hex;
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Two characters per byte, high nibble first: "1F" gives 0x1F; an odd-length string throws
        // at its last character.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static byte[] getMD5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the digest of non-ASCII input
            // depends on it; a missing MD5 provider surfaces as an unchecked exception.
            return md.digest(input.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String byteToString(byte[] value) {
        StringBuilder stringBuilder = new StringBuilder(value.length);
        for (byte byteChar : value)
            stringBuilder.append(String.format("%02X", byteChar));
        return stringBuilder.toString();
    }

    public static StringBuilder byteToStringBuilder(byte value) {
        StringBuilder stringBuilder = new StringBuilder(1);
        stringBuilder.append(String.format("%02X ", value));
        return stringBuilder;
    }

    /**
     * Each byte is followed by a space, so two bytes give "0A 1F " with the trailing space
     * included.
     */
    public static StringBuilder byteToStringBuilder(byte[] value) {
        StringBuilder stringBuilder = new StringBuilder(value.length);
        for (byte byteChar : value)
            stringBuilder.append(String.format("%02X ", byteChar));
        return stringBuilder;
    }

    public static int convertTimeToEpoch(int minutes) {
        Date curDate = new Date(System.currentTimeMillis());

        long curEpochTime = curDate.getTime() / 1000;
        // Date setters use the local time zone and are lenient, so minutes above 59 roll into
        // hours: 90 gives today's 01:30. If that moment is not after now, one day (86400 s) is
        // added, so a time already passed today moves to tomorrow.
        curDate.setHours(0);
        curDate.setMinutes(minutes);
        curDate.setSeconds(0);
        int epochTime = (int)(curDate.getTime()/1000);
        if(epochTime <= curEpochTime)
            epochTime += 24 * 60 * 60;
        return epochTime;
    }

    public static int convertTimeToEpoch(int hour, int minutes) {
        Date curDate = new Date(System.currentTimeMillis());

        long curEpochTime = curDate.getTime() / 1000;
        // Same scheme with an explicit hour: at 15:00, (9, 30) gives tomorrow's 09:30 and (16, 0)
        // gives today's 16:00.
        curDate.setHours(hour);
        curDate.setMinutes(minutes);
        curDate.setSeconds(0);
        int epochTime = (int)(curDate.getTime()/1000);
        if(epochTime <= curEpochTime)
            epochTime += 24 * 60 * 60;
        return epochTime;
    }

    public static int convertTimeToEpoch(int hour, int minutes, int seconds) {
        Date curDate = new Date(System.currentTimeMillis());

        long curEpochTime = curDate.getTime() / 1000;
        curDate.setHours(hour);
        curDate.setMinutes(minutes);
        // Because the check is <=, a target equal to the current second counts as passed and moves
        // to tomorrow.
        curDate.setSeconds(seconds);
        int epochTime = (int)(curDate.getTime()/1000);
        if(epochTime <= curEpochTime)
            epochTime += 24 * 60 * 60;
        return epochTime;
    }

    public static boolean isBatchDataEnd(byte[] data) {
        boolean result = false;
        byte[] end_bytes = new byte[] { (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x00, 0x00 };

        // Null or fewer than six bytes never match; otherwise only the last six bytes are compared
        // with the marker.
        if (data != null && data.length >= 6) {
            byte[] data_bytes = Arrays.copyOfRange(data, data.length-6, data.length);
            result = Arrays.equals(data_bytes, end_bytes);
        }

        return result;
    }

    public static byte[] appendByteArray(byte[] array1, byte[] array2) {
        byte[] array3 = null;

        // Both null gives null; if only one is null, the other array itself is returned rather
        // than a copy, so later changes to it show in the result.
        if (array1 != null && array2 != null) {
            array3 = new byte[array1.length + array2.length];
            for(int i=0; i < array3.length; i++) {
                array3[i] = (i < array1.length) ? array1[i] : array2[i-array1.length];
            }
        }
        else if (array1 == null && array2 != null) {
            array3 = array2;
        }
        else if (array1 != null) {
            array3 = array1;
        }

        return array3;
    }
}
