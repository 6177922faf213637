package com.elrorio.inet.ipclient;

/**
 * Thrown when an IP client cannot connect, disconnect or take a socket.
 */
public class IpClientException extends Exception {

    public IpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
