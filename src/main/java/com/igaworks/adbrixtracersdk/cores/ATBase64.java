/*
 * Wraps java.util.Base64: encodeString encodes a string's UTF-8 bytes, and decode throws
 * IllegalArgumentException on text that is not valid Base64.
 */
package com.igaworks.adbrixtracersdk.cores;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard Base64 (with padding) of the tracer's query strings and encrypted values.
 */
public class ATBase64 {

    public static String encodeString(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decode(String encoded) {
        return Base64.getDecoder().decode(encoded);
    }
}
