package com.elrorio.util;

/**
 * A boolean that threads can wait on until it is set, or until
 * signal() releases them.
 */
public class Latch {

    private boolean value;
    private int signals;

    public Latch(boolean value) {
        this.value = value;
    }

    public synchronized boolean isSet() {
        return value;
    }

    public synchronized void set(boolean value) {
        this.value = value;
        notifyAll();
    }

    /** Releases the waiting threads without changing the value. */
    public synchronized void signal() {
        signals++;
        notifyAll();
    }

    /**
     * Waits up to ms milliseconds (0: without limit) until the latch is
     * set or signalled; returns whether it is set.
     */
    public synchronized boolean awaitSet(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        int signalled = signals;
        while (!value && signals == signalled) {
            long remaining = deadline - System.currentTimeMillis();
            if (ms != 0 && remaining <= 0)
                break;
            try {
                wait(ms == 0 ? 0 : remaining);
            } catch (InterruptedException e) {
                break;
            }
        }
        return value;
    }
}
