/*
 * A byte FIFO. Writers append at writePos and readers consume from readPos, so the bytes between
 * the two are the unread data that available() reports. When a write would run past the array end,
 * grow() copies only the unread bytes into a new array and resets both positions. The public read
 * and write methods lock the same monitor, so each call sees a consistent pair of positions.
 */
package com.elrorio.util;

public class ByteStreamBuffer {

  public static final int EOF = -1;

  private static final int DEFAULT_CAPACITY = 10;

  private byte[] buffer = null;

  private int readPos = 0;
  private int writePos = 0;

  /**
   * The array is cloned, so later changes to the caller's array do not reach the stream; all of it
   * starts as unread data.
   */
  public ByteStreamBuffer(byte[] bytes) {
    Checks.requireNonNull(bytes);

    buffer = bytes.clone();
    writePos = buffer.length;
  }

  public ByteStreamBuffer(int startingSize) {
    buffer = new byte[startingSize];
  }

  public ByteStreamBuffer() {
    this(DEFAULT_CAPACITY);
  }

  public synchronized int available() {
    return writePos - readPos;
  }

  /**
   * Only the low 8 bits of b are stored.
   */
  public synchronized void writeByte(int b) {
    grow(1);
    buffer[writePos] = (byte) (b & 0xff);
    writePos++;
  }

  public synchronized void write(byte[] src, int offset, int length) {
    Checks.checkBounds(src, offset, length);
    grow(length);
    System.arraycopy(src, offset, buffer, writePos, length);
    writePos += length;
  }

  /**
   * Not synchronized itself; the locking happens in the three-argument write.
   */
  public void write(byte[] src) {
    write(src, 0, src.length);
  }

  /**
   * Masking returns 0..255, so a stored 0xFF byte is never confused with EOF (-1).
   */
  public synchronized int readByte() {

    if (available() == 0) return EOF;
    int value = buffer[readPos] & 0xff;
    readPos++;
    return value;
  }

  /**
   * Returns EOF only when nothing is unread; otherwise copies min(maxLen, available()) bytes, so a
   * zero maxLen with data pending returns 0.
   */
  public synchronized int read(byte[] dest, int offset, int maxLen) {
    Checks.checkBounds(dest, offset, maxLen);

    if (available() == 0) return EOF;
    int n;
    if (available() > maxLen) {
      n = maxLen;
    } else {
      n = available();
    }
    System.arraycopy(buffer, readPos, dest, offset, n);
    readPos += n;
    return n;
  }

  public int read(byte[] dest) {
    return read(dest, 0, dest.length);
  }

  private void grow(int n) {
    if ((buffer.length - writePos) >= n) {
      return;
    }

    // Example: length 10, readPos 6, writePos 10, writing 5 gives required 4 + 5 = 9; 10 already
    // covers it, so there is no doubling and the result is readPos 0, writePos 4.
    int required = available() + n;
    // An empty starting array would never grow by doubling, so the default is used as the base.
    int newCapacity = (buffer.length > 0 ? buffer.length : DEFAULT_CAPACITY);

    while (newCapacity < required) {
      newCapacity *= 2;
    }

    // unread bytes are moved to the start of the new buffer
    byte[] tmp = new byte[newCapacity];
    System.arraycopy(buffer, readPos, tmp, 0, available());
    int count = available();
    buffer = tmp;
    readPos = 0;
    writePos = count;
  }
}
