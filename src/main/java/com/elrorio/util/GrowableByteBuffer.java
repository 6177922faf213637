/*
 * A resizable byte array where size counts the valid bytes at the front of buffer. Every write
 * path calls ensureCapacity first, which replaces the array with a larger copy when space runs
 * short. Bytes past size are left in place and are ignored, so truncate, clear and shrinking
 * setSize only lower size. getBuffer exposes the live array, which can include stale bytes past
 * getSize() and is swapped out on the next growth.
 */
package com.elrorio.util;

public final class GrowableByteBuffer {

    private static String[] strings = { "", ""
    };
    private byte[] buffer;
    private int size;

    public GrowableByteBuffer(int initialSize) {
        buffer = new byte[initialSize];
        size = 0;
    }

    public int capacity() {
        return buffer.length;
    }

    public int getSize() {
        return size;
    }

    /**
     * Growing asks only for the extra newSize - size bytes; shrinking leaves the old bytes in the
     * array.
     */
    public void setSize(int newSize) {
        Checks.checkMinimum(newSize, 0L, strings[1]);
        if (size < newSize) {
            ensureCapacity(newSize - size);
        }
        size = newSize;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public GrowableByteBuffer append(byte b) {
        ensureCapacity(1);
        buffer[size] = b;
        size++;
        return this;
    }

    public GrowableByteBuffer appendBytes(byte[] b) {
        return appendRange(b, 0, b.length);
    }

    public GrowableByteBuffer appendRange(byte[] src, int offset, int len) {
        Checks.checkBounds(src, offset, len);
        ensureCapacity(len);
        System.arraycopy(src, offset, buffer, size, len);
        size += len;
        return this;
    }

    /**
     * The tail from index is first shifted right by len, and then the source is copied into the
     * gap. System.arraycopy handles the overlapping move.
     */
    public GrowableByteBuffer insertBytes(int index, byte[] arr, int offset, int len) {
        int state = Flags.state;
        Checks.checkRange(index, 0L, size, strings[0]);

        Checks.checkBounds(arr, offset, len);

        int newPos = index + len;
        int restLen = size - index;
        // This works out to len: index + len + (size - index) - size.
        ensureCapacity(index + len + restLen - size);
        System.arraycopy(buffer, index, buffer, newPos, restLen);

        System.arraycopy(arr, offset, buffer, index, len);
        size += len;
        // Checks.tripped and Flags.state are shared static values; the counter is written back
        // only when tripped is non-zero.
        if (Checks.tripped != 0) {
            state ++;

            Flags.state = state;
        }
        return this;
    }

    public byte getByte(int index) {
        Checks.checkRange(index, 0L, size - 1, strings[0]);
        return buffer[index];
    }

    /**
     * An offset equal to size appends, and any smaller offset overwrites in place.
     */
    public void setByte(byte b, int offset) {
        Checks.checkRange(offset, 0L, size, strings[0]);

        if (offset >= size) {

            append(b);
        } else {
            buffer[offset] = b;

            return;
        }
    }

    public boolean startsWith(byte[] arr) {

        // An empty arr always matches.
        if (getSize() < arr.length) return false;

        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != getByte(i)) return false;
        }
        return true;
    }

    public boolean endsWith(byte[] arr) {

        if (getSize() < arr.length) return false;

        // marker is where the suffix would start, and it advances one step for each compared byte.
        int marker = getSize() - arr.length;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != getByte(marker++)) return false;
        }
        return true;
    }


    public GrowableByteBuffer truncate(int startIndex) {
        Checks.checkRange(startIndex, 0L, size, strings[0]);
        size = startIndex;
        return this;
    }

    /**
     * startIndex is checked against endIndex and endIndex against size. The tail from endIndex
     * then slides left over the removed span.
     */
    public GrowableByteBuffer removeRange(int startIndex, int endIndex) {
        Checks.checkRange(startIndex, 0L, endIndex, strings[0]);
        Checks.checkRange(endIndex, 0L, size, strings[0]);
        System.arraycopy(buffer, endIndex, buffer, startIndex, size - endIndex);
        size -= (endIndex - startIndex);
        return this;
    }

    /**
     * Swaps inward from both ends; sizes 0 and 1 skip the loop.
     */
    public GrowableByteBuffer reverse() {
        int beginPos = 0;
        int endPos = size - 1;
        while (beginPos < endPos) {
            byte temp = buffer[beginPos];
            buffer[beginPos] = buffer[endPos];

            buffer[endPos] = temp;
            beginPos++;
            endPos--;
        }
        return this;
    }

    public void clear() {
        size = 0;
    }

    /**
     * Returns a copy holding only the first size bytes.
     */
    public byte[] toByteArray() {
        byte[] out = new byte[size];
        System.arraycopy(buffer, 0, out, 0, size);
        return out;
    }

    private int remaining() {
        return buffer.length - size;
    }

    /**
     * Growth happens even when remaining() exactly equals the request. Example: length 10, size 8,
     * request 4 gives a shortfall of 2, a new length of (int)(1.5 * 12) = 18 and 10 bytes free.
     */
    private void ensureCapacity(int minRemainingBytes) {
        if (remaining() > minRemainingBytes) {
            return;
        }
        byte[] tmp = new byte[(int)(1.5 * (buffer.length + (minRemainingBytes - remaining())))];
        System.arraycopy(buffer, 0, tmp, 0, size);
        buffer = tmp;
    }

}
