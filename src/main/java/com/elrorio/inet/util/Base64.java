package com.elrorio.inet.util;

/**
 * The base64 transfer encoding (RFC 2045): lines of 76 characters on
 * encoding; characters outside the alphabet are skipped on decoding.
 */
public class Base64 implements Codec {

    public char[] encode(byte[] data) {
        return new String(java.util.Base64.getMimeEncoder().encode(data),
            java.nio.charset.StandardCharsets.US_ASCII).toCharArray();
    }

    public byte[] decode(char[] data) {
        return java.util.Base64.getMimeDecoder().decode(new String(data));
    }
}
