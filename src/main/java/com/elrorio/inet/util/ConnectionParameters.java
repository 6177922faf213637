/*
 * Holds a host and port for a connection. The host must not be null, but the port is not checked,
 * and toString gives "host:port", for example "host:22".
 */
package com.elrorio.inet.util;

import com.elrorio.util.Checks;

/**
 * A host and port to connect to.
 */
public class ConnectionParameters {

    private final String host;
    private final int port;

    public ConnectionParameters(String host, int port) {
        Checks.checkNotNull(host);
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String toString() {
        return host + ":" + port;
    }
}
