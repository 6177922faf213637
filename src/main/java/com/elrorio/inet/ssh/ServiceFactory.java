package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.transport.TransportServer;

import java.io.IOException;

/**
 * The services a TransportServer offers after the key exchange (RFC 4253, 10).
 */
public class ServiceFactory {

    public boolean isServiceSupported(String name) {
        return false;
    }

    public void createService(String name, TransportServer transport) throws IOException {
        throw new IOException("unsupported service " + name);
    }
}
