package com.elrorio.inet.sftp;

/**
 * The server answered a request with an error status or with a packet of
 * an unexpected type.
 */
public class RequestException extends SftpException {

    private final SftpPacket request;
    private final SftpPacket response;

    public RequestException(String message, SftpPacket request, SftpPacket response) {
        super(message);
        this.request = request;
        this.response = response;
    }

    public SftpPacket getResponse() {
        return response;
    }
}
