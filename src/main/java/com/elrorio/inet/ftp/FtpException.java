package com.elrorio.inet.ftp;

import java.io.IOException;

/**
 * Thrown when an FTP command fails, the server gives an error reply, or
 * the control or data connection cannot be used.
 */
public class FtpException extends IOException {

    public FtpException(String message) {
        super(message);
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
