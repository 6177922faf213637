/*
 * Carries the host and port an IpClient connected to, with that client as the event source, for
 * IpClientListener.connected.
 */
package com.elrorio.inet.ipclient;

import java.util.EventObject;

/**
 * An IpClient has connected to host and port.
 */
public class IpClientConnectedEvent extends EventObject {

    private String hostname;
    private int port;

    public IpClientConnectedEvent(IpClient source, String hostname, int port) {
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
