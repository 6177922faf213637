package com.elrorio.inet.ftp;

/**
 * The client side of the control connection that requests run over:
 * sends a command and reads the server's reply.
 */
public interface ClientProtocolInterpreter {

    void sendCommand(String cmd) throws FtpException;

    String receiveReply() throws FtpException;
}
