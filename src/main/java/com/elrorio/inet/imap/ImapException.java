package com.elrorio.inet.imap;

/**
 * Thrown when an IMAP connection fails or the server refuses a command.
 */
public class ImapException extends Exception {

    public ImapException(String message) {
        super(message);
    }

    public ImapException(String message, Throwable cause) {
        super(message, cause);
    }
}
