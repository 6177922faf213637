package com.elrorio.util;

import java.io.UnsupportedEncodingException;

/**
 * A growable sequence of bytes with the search, slice and append
 * operations that the MIME parser works with. The bytes are held in a
 * GrowableByteBuffer.
 */
public class ByteBuffer {

    private GrowableByteBuffer bytes = new GrowableByteBuffer(64);

    public ByteBuffer() {
    }

    public ByteBuffer(byte[] data) {
        append(data);
    }

    public int size() {
        return bytes.getSize();
    }

    public int indexOf(byte b) {
        return indexOf(new byte[] {b}, 0);
    }

    public int indexOf(byte[] pattern) {
        return indexOf(pattern, 0);
    }

    public int indexOf(String s, String charset) throws UnsupportedEncodingException {
        return indexOf(s.getBytes(charset), 0);
    }

    /**
     * Returns the position of the first occurrence of pattern at or after
     * from, or -1; an empty pattern is found at from, as in String.indexOf.
     */
    public int indexOf(byte[] pattern, int from) {
        byte[] data = bytes.getBuffer();
        int last = size() - pattern.length;
        for (int i = from; i <= last; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j])
                j++;
            if (j == pattern.length)
                return i;
        }
        return -1;
    }

    public ByteBuffer getBuffer(int from) {
        return getBuffer(from, size());
    }

    /** Returns a copy of the bytes from index from up to, not including, to. */
    public ByteBuffer getBuffer(int from, int to) {
        Checks.checkRange(from, 0L, to, "");
        Checks.checkRange(to, 0L, size(), "");
        ByteBuffer part = new ByteBuffer();
        part.bytes.appendRange(bytes.getBuffer(), from, to - from);
        return part;
    }

    public ByteBuffer append(ByteBuffer other) {
        bytes.appendRange(other.bytes.getBuffer(), 0, other.size());
        return this;
    }

    public ByteBuffer append(byte[] data) {
        bytes.appendBytes(data);
        return this;
    }

    public ByteBuffer append(String s, String charset) throws UnsupportedEncodingException {
        return append(s.getBytes(charset));
    }

    public ByteBuffer append(char c) {
        bytes.append((byte) c);
        return this;
    }

    public boolean startsWith(String s, String charset) throws UnsupportedEncodingException {
        return bytes.startsWith(s.getBytes(charset));
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    public String toString() {
        return new String(toByteArray());
    }

    public String toString(String charset) throws UnsupportedEncodingException {
        return new String(toByteArray(), charset);
    }
}
