package com.elrorio.util;

import java.io.PrintStream;

/**
 * A small logger: a message is printed when its level is at or above
 * the level the logger was made with (debug 1, info 2, log 3, error 4).
 */
public class Flags {

    public static int state;

    private final Level level;
    private final PrintStream stream;

    public Flags(Level level, PrintStream stream) {
        Checks.checkNotNull(level);
        Checks.checkNotNull(stream);
        this.level = level;
        this.stream = stream;
    }

    public void debug(String message) {
        print(Level.LEVEL_1, message);
    }

    public void info(String message) {
        print(Level.LEVEL_2, message);
    }

    public void log(String message) {
        print(Level.LEVEL_3, message);
    }

    public void error(String message) {
        print(Level.LEVEL_4, message);
    }

    private void print(Level messageLevel, String message) {
        if (messageLevel.compareTo(level) >= 0)
            stream.println(message);
    }
}
