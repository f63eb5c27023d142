package rsa;

import android.util.Base64;

/**
 * Base64 text to bytes and back, without line breaks.
 */
public class Base64Utils {
    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
