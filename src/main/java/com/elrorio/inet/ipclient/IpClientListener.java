package com.elrorio.inet.ipclient;

import java.util.EventListener;

/**
 * Told when an IpClient connects to its host and disconnects from it.
 */
public interface IpClientListener extends EventListener {

    public void connected(IpClientConnectedEvent event);

    public void disconnected(IpClientDisconnectedEvent event);
}
