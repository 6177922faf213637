package com.elrorio.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Splits a ByteBuffer at a delimiter, as StringTokenizer splits a String,
 * but keeps empty tokens: a buffer that starts with the delimiter gives an
 * empty first token, an empty buffer one empty token. The delimiter is
 * matched as a whole sequence, or else any one of its bytes delimits; an
 * empty delimiter leaves the buffer whole.
 */
public class ByteBufferTokenizer implements Enumeration {

    private ByteBuffer buffer;
    private byte[] delimiter;
    private boolean wholeSequence;
    private boolean returnDelimiters;
    private int position = 0;
    private boolean started = false;
    private int pendingDelimiter = 0;

    public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiter) {
        this(buffer, delimiter, true, false);
    }

    public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiter, boolean wholeSequence) {
        this(buffer, delimiter, wholeSequence, false);
    }

    public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiter, boolean wholeSequence,
                               boolean returnDelimiters) {
        Checks.checkNotNull(buffer);
        Checks.checkNotNull(delimiter);
        this.buffer = buffer;
        this.delimiter = delimiter;
        this.wholeSequence = wholeSequence;
        this.returnDelimiters = returnDelimiters;
    }

    public boolean hasMoreElements() {
        return !started || position < buffer.size() || pendingDelimiter > 0;
    }

    public Object nextElement() {
        return nextBuffer();
    }

    public ByteBuffer nextBuffer() {
        if (!hasMoreElements())
            throw new NoSuchElementException();
        started = true;
        if (pendingDelimiter > 0) {
            ByteBuffer token = buffer.getBuffer(position - pendingDelimiter, position);
            pendingDelimiter = 0;
            return token;
        }
        int end = buffer.size();
        int length = 0;
        if (delimiter.length > 0 && wholeSequence) {
            int found = buffer.indexOf(delimiter, position);
            if (found != -1) {
                end = found;
                length = delimiter.length;
            }
        } else {
            for (int i = 0; i < delimiter.length; i++) {
                int found = buffer.indexOf(new byte[] {delimiter[i]}, position);
                if (found != -1 && found < end) {
                    end = found;
                    length = 1;
                }
            }
        }
        ByteBuffer token = buffer.getBuffer(position, end);
        position = end + length;
        if (returnDelimiters)
            pendingDelimiter = length;
        return token;
    }
}
