package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.Connection;
import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.types.SshString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The client end of a session channel (RFC 4254, 6), of the type and with
 * the subsystem request that SessionServer serves; a byte stream such as
 * SFTP runs over it.
 */
public class SessionClient extends Channel implements com.elrorio.inet.util.connection.Connection {

    public static SessionClient create(long localWindowSize, long localPacketSize, Connection connection) throws IOException, ConnectionException {
        long channelNo = connection.getNextChannelId();
        SshMsgChannelOpenConfirmation confirmation = connection.requestChannel(
                new SshMsgChannelOpen(SessionServer.TYPE, channelNo, localWindowSize, localPacketSize, new byte[0]));
        return new SessionClient(new Channel$Parameters(SessionServer.TYPE, channelNo, localWindowSize, localPacketSize,
                confirmation.getSenderChannel(), confirmation.getInitialWindowSize(), confirmation.getMaxPacketSize()), connection);
    }

    protected SessionClient(Channel$Parameters parameters, Connection connection) {
        super(parameters, connection);
        this.connection.addChannel(this);
    }

    /** Asks the server to start the named subsystem on this channel. */
    public void startSubSystem(String name) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        SshString.writeStringTo(name, data);
        if (!sendRequest(SessionServer$SubsystemRequestProcessor.NAME, data.toByteArray()))
            throw new ConnectionException("subsystem refused: " + name);
    }
}
