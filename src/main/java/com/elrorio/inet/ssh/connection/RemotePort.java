/*
 * Asks the peer to listen on an address and port for this side, and collects the connections made
 * to it. The constructor sends a tcpip-forward global request and waits for its reply. Afterwards
 * each forwarded open reaches handle, which confirms it and queues a TcpChannel. accept takes
 * channels from that queue in arrival order and blocks while it is empty. The channels vector is
 * the shared queue, and its monitor is the signal between the two sides.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.connection.channels.TcpChannel;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.connection.messages.SshMsgGlobalRequest;
import com.elrorio.inet.ssh.connection.messages.SshMsgRequestSuccess;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.Vector;

/**
 * A port the server listens on for the client ("tcpip-forward", RFC 4254,
 * 7.1); each connection to it arrives as a "forwarded-tcpip" TcpChannel that
 * accept() hands out.
 */
public class RemotePort {

    /**
     * The window and largest packet this side offers each forwarded channel; the same values go
     * into the confirmation, so both ends agree.
     */
    private static final int WINDOW_SIZE = 65535;
    private static final int PACKET_SIZE = 32768;

    /**
     * The port actually listened on: the requested one, or the one the peer chose when 0 was asked
     * for.
     */
    private final int port;
    private final Connection connection;
    private final Vector channels = new Vector();

    public RemotePort(InetAddress address, int port, Connection connection) throws IOException, ConnectionException {
        this.connection = connection;
        // The request data is the address as a string, then the port as a uint32.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        SshString.writeStringTo(address.getHostAddress(), data);
        SshUint32.writeIntTo(port, data);
        SshMsgRequestSuccess reply = connection.sendGlobalRequest(new SshMsgGlobalRequest("tcpip-forward", true, data.toByteArray()));
        // A null reply is taken as refusal, so no RemotePort exists for a port the peer did not
        // accept.
        if (reply == null)
            throw new ConnectionException("tcpip-forward refused: " + address.getHostAddress() + ":" + port);
        // Port 0 lets the peer pick, and its success reply then carries the chosen port as a
        // uint32; e.g. requesting 0 and getting back 40123 makes getPort return 40123.
        this.port = port != 0 ? port : SshUint32.readIntFrom(new ByteArrayInputStream(reply.getData()));
    }

    public int getPort() {
        return port;
    }

    /** Takes a forwarded connection: its channel waits for accept(). */
    public Message handle(SshMsgChannelOpen request) throws IOException {
        TcpChannel channel = TcpChannel.createForwarded(WINDOW_SIZE, PACKET_SIZE, request, connection);
        // Vector.addElement locks the vector itself; the block below takes the monitor only to
        // wake threads waiting in accept.
        channels.addElement(channel);
        synchronized (channels) {
            channels.notifyAll();
        }
        // Confirms with the peer's sender channel as recipient and this side's new channel number
        // as sender.
        return new SshMsgChannelOpenConfirmation(request.getSenderChannel(), channel.getLocalNo(), WINDOW_SIZE, PACKET_SIZE, new byte[0]);
    }

    /** Waits for the next forwarded connection. */
    public TcpChannel accept() throws IOException {
        synchronized (channels) {
            // The one-second timeout makes the loop recheck isClosed even when no notify arrives.
            while (channels.isEmpty() && !connection.isClosed()) {
                try {
                    channels.wait(1000);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            // A queue that is still empty here means the connection closed; channels already
            // queued are still handed out after close.
            if (channels.isEmpty())
                throw new ConnectionException("connection closed");
            // The first element is the oldest, so connections are accepted in the order they
            // arrived.
            TcpChannel channel = (TcpChannel) channels.firstElement();
            channels.removeElementAt(0);
            return channel;
        }
    }
}
