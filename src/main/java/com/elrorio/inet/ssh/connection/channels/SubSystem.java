package com.elrorio.inet.ssh.connection.channels;

/**
 * A service that runs over the streams of a session channel, started by the
 * client's "subsystem" request (RFC 4254, 6.5).
 */
public interface SubSystem {

    String getName();

    void close();

    boolean isClosed();
}
