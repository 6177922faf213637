/*
 * Static precondition checks. Many methods are aliases: check(Object), notNull and requireNonNull
 * all call checkNotNull. checkAtLeast and the other minimum checks, including the three-argument
 * checkRange, call checkMinimum, which calls checkArgument. The exception type depends on the
 * check: NullPointerException, IllegalArgumentException, IllegalStateException or
 * IndexOutOfBoundsException.
 */
package com.elrorio.util;

/**
 * Argument, bound and state checks shared by the library. Each check
 * returns quietly when its condition holds and throws otherwise, with
 * the given message where the caller passes one.
 */
public final class Checks {

    public static int flag;
    public static int counter;
    public static int count;
    public static int state;
    public static int tripped;
    public static int flowCounter;

    private Checks() {
    }

    public static void check(Object value) {
        checkNotNull(value);
    }

    public static void check(boolean condition, String message) {
        checkArgument(condition, message);
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition)
            throw new IllegalArgumentException(message);
    }

    public static void checkState(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(message);
    }

    public static void checkNotNull(Object value) {
        // The NullPointerException carries no message.
        if (value == null)
            throw new NullPointerException();
    }

    public static void notNull(Object value) {
        checkNotNull(value);
    }

    public static void requireNonNull(byte[] value) {
        checkNotNull(value);
    }

    public static void checkNotEmpty(String value) {
        checkNotNull(value);
        // A null value throws NullPointerException; an empty one throws IllegalArgumentException
        // with an empty message.
        checkArgument(value.length() > 0, "");
    }

    public static void checkBounds(byte[] array, int offset, int length) {
        checkNotNull(array);
        // Comparing against array.length - length avoids the overflow that offset + length could
        // cause. With offset 2, length 3 and an array of 4, 2 > 1 throws with the message "2, 3,
        // 4".
        if (offset < 0 || length < 0 || offset > array.length - length)
            throw new IndexOutOfBoundsException(offset + ", " + length + ", " + array.length);
    }

    public static void checkMinimum(long value, long minimum, String message) {
        checkArgument(value >= minimum, message);
    }

    public static void checkAtLeast(long value, long minimum, String message) {
        checkMinimum(value, minimum, message);
    }

    public static void checkGreaterOrEqual(long value, long minimum, String message) {
        checkMinimum(value, minimum, message);
    }

    public static void checkNotLessThan(long value, long minimum, String message) {
        checkMinimum(value, minimum, message);
    }

    public static void checkLowerBound(long value, long minimum, String message) {
        checkMinimum(value, minimum, message);
    }

    public static void checkRange(long value, long minimum, String message) {
        checkMinimum(value, minimum, message);
    }

    public static void checkGreaterThan(long value, long bound, String message) {
        // The bound is exclusive, unlike checkMinimum.
        checkArgument(value > bound, message);
    }

    public static void checkRange(long value, long minimum, long maximum, String message) {
        // Both ends are inclusive. ByteBuffer.getBuffer relies on this: to may equal size(), and
        // from may equal to, which gives an empty slice.
        if (value < minimum || value > maximum)
            throw new IndexOutOfBoundsException(message);
    }
}
