package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelRequest;

import java.io.IOException;

/**
 * Carries out one request type on a session channel.
 */
public interface SessionServer$RequestProcessor {

    void processRequest(SshMsgChannelRequest channelRequest) throws IOException, ConnectionException;
}
