package com.elrorio.inet.ftp;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A control or data connection of an FTP session: opened to the server
 * (control, passive data) or accepted from it on a local port (active data).
 */
public interface FtpConnection {

    void openOutgoing(String host, int port, int timeout, int linger) throws FtpException;

    /** Listens on a free local port in [portStart, portEnd] (0, 0: any port). */
    void prepareIncoming(int portStart, int portEnd, int timeout) throws FtpException;

    /** Accepts the server's connection on the port that prepareIncoming opened. */
    void openIncoming(int timeout, int linger) throws FtpException;

    boolean isOpen();

    void close();

    InputStream getInputStream() throws FtpException;

    OutputStream getOutputStream() throws FtpException;
}
