package com.elrorio.inet.ssh.connection;

import java.io.IOException;

public class ConnectionException extends IOException {
    private Exception reason;

    public ConnectionException() {
    }

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Exception reason) {
        // The message is taken from the reason, which must not be null. It is kept in its own
        // field rather than as the standard cause, so getCause() stays null.
        this(reason.getMessage());
        this.reason = reason;
    }

    public Exception getReason() {
        return reason;
    }
}
