/*
 * Turns a message into cipher text keyed by the bytes of the hash key, with PKCS5 padding. It has
 * two forms: hex of AES/CBC output, or Base64 of AES/ECB output.
 */
package com.igaworks.adbrixtracersdk.cores;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the request bodies with the app's hash key (16, 24 or 32 characters), the way
 * ATAESGetPuid encrypts with its own key: the key's first 16 bytes are the CBC IV.
 */
public class ATAESGetTrackParam {

    /** AES/CBC, hex-encoded, two lowercase digits per byte. */
    public static String encrypt(String message, String hashkey) throws Exception {
        // substring(0, 16) needs a key of at least 16 characters; a shorter one throws
        // StringIndexOutOfBoundsException. A key whose byte length is not 16, 24 or 32 makes init
        // throw InvalidKeyException.
        IvParameterSpec iv = new IvParameterSpec(hashkey.substring(0, 16).getBytes());
        SecretKeySpec skeySpec = new SecretKeySpec(hashkey.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        byte[] encrypted = cipher.doFinal(message.getBytes("UTF-8"));

        StringBuffer sb = new StringBuffer(encrypted.length * 2);
        for (int i = 0; i < encrypted.length; i++) {
            // 0xFF & widens the signed byte to 0 to 255. Prefixing "0" and keeping the last two
            // characters pads to two digits: byte 10 gives "0a", and byte -1 gives "0ff", which
            // becomes "ff".
            String hexString = "0" + Integer.toHexString(0xFF & encrypted[i]);
            sb.append(hexString.substring(hexString.length() - 2));
        }
        return sb.toString();
    }

    /** AES/ECB, Base64-encoded: the form ATAESGetPuid.decrypt reads. */
    public static String encrypt_hashkey(String message, String hashkey) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(hashkey.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(message.getBytes("UTF-8"));
        return java.util.Base64.getEncoder().encodeToString(encrypted);
    }
}
