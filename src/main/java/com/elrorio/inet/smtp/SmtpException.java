package com.elrorio.inet.smtp;

/**
 * Thrown when an SMTP connection fails or the server answers with an error.
 */
public class SmtpException extends Exception {

    public SmtpException(String message) {
        super(message);
    }

    public SmtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
