package com.elrorio.inet.ssh.connection.channels;

/**
 * What a session channel runs; it is stopped when the channel closes.
 */
public interface SessionServer$Command {

    void stop();
}
