package com.elrorio.inet.ssh.util;

/**
 * A thread-safe source of increasing numbers, starting at 1.
 */
public class Sequence {

    private long value = 0;

    public synchronized long nextValue() {
        return ++value;
    }
}
