package com.elrorio.inet.sftp;

import java.io.IOException;

/**
 * An SFTP request failed, or the SFTP stream broke.
 */
public class SftpException extends IOException {

    public SftpException(String message) {
        super(message);
    }
}
