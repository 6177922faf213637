package com.elrorio.inet.util;

/**
 * A transfer encoding: bytes to text and back.
 */
public interface Codec {

    public char[] encode(byte[] data);

    public byte[] decode(char[] data) throws Exception;
}
