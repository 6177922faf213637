package com.elrorio.inet.ssh.connection.channels;

import java.io.IOException;

/**
 * Creates and starts a registered subsystem over a session's streams
 * (SessionServer.addSubSystem).
 */
public interface SubSystemFactory {

    SubSystem create(SessionServer session) throws IOException;
}
