/*
 * Encrypts with an RSA private key and decrypts with a public key, both given as Base64 key text.
 * Each public method builds its key, then doFinal cuts the data into chunks the padding allows and
 * joins the outputs.
 */
package rsa;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 padding; keys are Base64 text (X.509 public, PKCS#8 private). Data longer than
 * one block is handled block by block.
 */
public class RSAUtils {
    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    public static byte[] decryptByPublicKey(byte[] data, String publicKey) throws Exception {
        Key key = KeyFactory.getInstance(KEY_ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64Utils.decode(publicKey)));
        return doFinal(Cipher.DECRYPT_MODE, key, data);
    }

    public static byte[] encryptByPrivateKey(byte[] data, String privateKey) throws Exception {
        Key key = KeyFactory.getInstance(KEY_ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64Utils.decode(privateKey)));
        return doFinal(Cipher.ENCRYPT_MODE, key, data);
    }

    private static byte[] doFinal(int mode, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(mode, key);
        // Modulus length in bytes, rounded up: a 2048-bit key gives (2048+7)/8 = 256. PKCS#1
        // padding takes 11 bytes, so encryption reads 245-byte chunks while decryption reads whole
        // 256-byte blocks.
        int keyBytes = (((java.security.interfaces.RSAKey) key).getModulus().bitLength() + 7) / 8;
        int block = mode == Cipher.ENCRYPT_MODE ? keyBytes - 11 : keyBytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 500 bytes encrypt as chunks of 245, 245 and 10, giving 768 bytes; empty data skips the
        // loop and returns an empty array.
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return out.toByteArray();
    }
}
