package com.elrorio.inet.ipclient;

import java.util.EventObject;

/**
 * An IpClient has closed its connection to host and port.
 */
public class IpClientDisconnectedEvent extends EventObject {

    private String hostname;
    private int port;

    public IpClientDisconnectedEvent(IpClient source, String hostname, int port) {
        super(source);
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }
}
