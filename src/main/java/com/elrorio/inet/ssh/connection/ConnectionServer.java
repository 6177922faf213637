/*
 * Sets up the server side of the connection layer: once the base Connection is built, it installs
 * a Dispatcher for incoming messages and registers a handler that answers each session channel
 * open by creating a SessionServer. Both are in place before start() is called.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.connection.channels.SessionServer;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenFailure;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.Transport;

import java.io.IOException;

/**
 * The server's "ssh-connection" service: it opens a SessionServer for each session channel the client asks for.
 */
public class ConnectionServer extends Connection {

    public ConnectionServer(Transport transport, ConnectionConfiguration configuration) {
        super(transport, configuration);
        dispatcher = new Dispatcher(this);
        addChannelHandler(SessionServer.TYPE, new ChannelRequestHandler() {
            public Message handle(SshMsgChannelOpen request, Connection connection) {
                try {
                    // A null reply tells Dispatcher.dispatch to send nothing for this open.
                    new SessionServer(connection.getNextChannelId(), request, connection);
                    return null;
                } catch (IOException e) {
                    // If building the session throws, the client gets open failure reason 2
                    // (connect failed) for its sender channel, with the exception text as the
                    // description; a null text becomes an empty string in
                    // SshMsgChannelOpenFailure.
                    return new SshMsgChannelOpenFailure(request.getSenderChannel(), 2, e.getMessage(), "");
                }
            }
        });
        start();
    }
}
