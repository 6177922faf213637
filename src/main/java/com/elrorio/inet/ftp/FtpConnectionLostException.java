package com.elrorio.inet.ftp;

/**
 * Thrown when the control connection can no longer be read or written.
 */
public class FtpConnectionLostException extends FtpException {

    public FtpConnectionLostException(String message, Throwable cause) {
        super(message, cause);
    }
}
