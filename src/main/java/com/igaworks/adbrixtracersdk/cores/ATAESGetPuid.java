/*
 * Encrypts strings with AES in CBC mode and returns lowercase hex. The key is the embedded key
 * string, and the IV is taken from its first 16 characters. Decryption takes Base64 input and uses
 * the same key in ECB mode. Both methods are static and keep no state.
 */
package com.igaworks.adbrixtracersdk.cores;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ATAESGetPuid {
    static final String IGAW_AES_SUPER_KEY = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";

    public static String encrypt(String message) throws Exception {
        // The IV is fixed to the first 16 characters of the key string, so the same message always
        // yields the same ciphertext.
        IvParameterSpec iv = new IvParameterSpec(IGAW_AES_SUPER_KEY.
                substring(0, 16).getBytes());
        SecretKeySpec skeySpec = new SecretKeySpec(IGAW_AES_SUPER_KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        byte[] encrypted = cipher.doFinal(message.getBytes());

        if (encrypted == null || encrypted.length == 0)
            return null;

        // hex-encode, two lowercase digits per byte
        StringBuffer sb = new StringBuffer(encrypted.length * 2);
        for (int i = 0; i < encrypted.length; i++) {
            // Prefixing 0 and keeping the last two characters pads single-digit values: byte 10
            // gives 0a, and byte -5 masks to 251, gives 0fb and is trimmed to fb.
            String hexString = "0" + Integer.toHexString(0xFF & encrypted[i]);
            sb.append(hexString.substring(hexString.length() - 2));
        }

        return sb.toString();

    }

    public static String decrypt(String encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(IGAW_AES_SUPER_KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        // The input is Base64 text decoded by ATBase64, and the plaintext is rebuilt with the
        // default charset.
        return new String(cipher.doFinal(ATBase64.decode(encrypted)));
    }
}
