/*
 * Encrypts a string with AES in GCM mode, using a key and an IV decoded from hex constants. It
 * returns the cipher text and the authentication tag as two Base64 strings joined by "|".
 */
package app.util;

import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import timber.log.Timber;

public final class AesGcmEncryptor {
    private String tag = "AESEncryptionHelper";
    // GCM authentication tag length in bits
    private final int keySize = 128;

    /**
     * Turns each pair of hex digits into one byte; for example, "0aff" gives {10, -1}. An odd
     * trailing digit is dropped, and a pair that is not hex throws NumberFormatException.
     */
    private byte[] hexToBytes(String s) {
        int len = s.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            String byteStr = s.substring(i * 2, (i * 2) + 2);
            bytes[i] = (byte) Integer.parseInt(byteStr, 16);
        }
        return bytes;
    }

    /**
     * Encrypts the value and returns the Base64 cipher text and the Base64 tag joined by "|",
     * or null on failure.
     */
    public final String encrypt(String clear) {
        try {
            byte[] keyBytes = hexToBytes("REPLACE_WITH_AES_KEY_HEX");
            byte[] iv       = hexToBytes("REPLACE_WITH_GCM_IV_HEX");
            byte[] input    = clear.getBytes(StandardCharsets.UTF_8);

            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            // On API levels above 26, the transformation names AES_256, which ties the key to 256
            // bits; older levels use the generic AES name.
            String transformation = (Build.VERSION.SDK_INT > 26)
                    ? "AES_256/GCM/NoPadding"
                    : "AES/GCM/NoPadding";

            Cipher cipher = Cipher.getInstance(transformation);
            AlgorithmParameterSpec spec = new GCMParameterSpec(keySize, iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);

            byte[] result = cipher.doFinal(input);

            // The last 16 bytes of the GCM output are the authentication tag
            byte[] cipherText = Arrays.copyOfRange(result, 0, result.length - 16);
            // Example: a 3-byte input yields 19 bytes of output, split into 3 bytes of cipher text
            // and a 16-byte tag that matches the 128-bit tag length.
            byte[] tag        = Arrays.copyOfRange(result, result.length - 16, result.length);

            // Flag 0 is Base64.DEFAULT, which ends each encoded part with a newline.
            return Base64.encodeToString(cipherText, 0) + "|" + Base64.encodeToString(tag, 0);
        }
        catch (Exception e) {
            Timber.e(e);
            // Any failure, including a null input, is logged and reported as null.
            return null;
        }
    }
}
