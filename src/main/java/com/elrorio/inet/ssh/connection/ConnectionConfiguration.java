/*
 * Holds the logger level and output stream for a connection, defaulting to LEVEL_4 and System.out.
 * Setters reject null, and volatile fields let other threads see new values. createLogger passes
 * the current values to a new Flags, so later setter calls do not reach loggers already built.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.util.Checks;
import com.elrorio.util.Flags;
import com.elrorio.util.Level;

import java.io.PrintStream;

public class ConnectionConfiguration {
    private volatile Level loggerLevel = Level.LEVEL_4;
    private volatile PrintStream loggerStream = System.out;

    public Level getLoggerLevel() {
        return loggerLevel;
    }

    public void setLoggerLevel(Level loggerLevel) {
        Checks.checkNotNull(loggerLevel);
        this.loggerLevel = loggerLevel;
    }

    public PrintStream getLoggerStream() {
        return loggerStream;
    }

    public void setLoggerStream(PrintStream loggerStream) {
        Checks.checkNotNull(loggerStream);
        this.loggerStream = loggerStream;
    }

    public Flags createLogger() {
        return new Flags(loggerLevel, loggerStream);
    }
}
