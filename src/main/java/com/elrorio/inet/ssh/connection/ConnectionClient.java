/*
 * Client side of an SSH connection layer built on a Transport. The constructor creates a
 * dispatcher and registers one shared PortHandler for incoming channel opens of a single type,
 * then starts the connection. openSession and openRemoteConnection build session and direct TCP
 * channels through factory methods, logging before and after with the local and remote channel
 * numbers. openRemotePort hands off to the handler, which reuses or creates a RemotePort for each
 * port number.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.connection.channels.Channel;
import com.elrorio.inet.ssh.connection.channels.SessionClient;
import com.elrorio.inet.ssh.connection.channels.TcpChannel;
import com.elrorio.inet.ssh.transport.ProtocolVersion;
import com.elrorio.inet.ssh.transport.Transport;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.net.InetAddress;

public class ConnectionClient extends Connection {
    /**
     * The same instance is registered for incoming opens and used by openRemotePort, so ports
     * requested here are the ones incoming requests are matched against.
     */
    protected final PortHandler handler = new PortHandler();
    private static String[] strings;

    static {
        // Entries are read by index, so order matters: 0 and 1 are the session logs, 3 and 4 the
        // direct-channel logs, 2 sits between local and remote channel numbers, 5 prefixes the
        // port check and 6 is the registered channel type.
        strings = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // XOR undoes itself, so the same loop both masks and unmasks; output length equals input
        // length, and interning makes equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ConnectionClient(Transport transport, ConnectionConfiguration configuration) {
        super(transport, configuration);
        // The dispatcher and handler are set up before start() so they are in place once the
        // connection begins running.
        dispatcher = new Dispatcher(this);
        addChannelHandler(strings[6], handler);
        start();
    }

    public SessionClient openSession(int localWindowSize, int localPacketSize) throws IOException, ConnectionException {
        logger.debug(strings[0]);
        SessionClient channel = SessionClient.create(localWindowSize, localPacketSize, this);
        logger.debug(strings[1] + channel.getLocalNo() + strings[2] + channel.getRemoteNo());
        return channel;
    }

    public RemotePort openRemotePort(InetAddress address, int port) throws IOException, ConnectionException {
        Checks.checkNotNull(address);
        // Only a lower bound of 0 is checked, so negative ports are rejected but no upper limit is
        // applied here.
        Checks.checkLowerBound(port, 0L, strings[5] + port);

        // Ports are matched by number alone, so a second call with the same port returns the
        // existing RemotePort even if the address differs.
        return handler.getPortFor(address, port, this);
    }

    public Channel openRemoteConnection(int localWindowSize, int localPacketSize, ConnectionParameters destination, ConnectionParameters origin) throws IOException, ConnectionException {
        Checks.checkNotNull(destination);

        logger.debug(strings[3]);

        TcpChannel channel = TcpChannel.createDirect(localWindowSize, localPacketSize, destination, origin, this);

        logger.debug(strings[4] + channel.getLocalNo() + strings[2] + channel.getRemoteNo());

        return channel;
    }

    public Channel openRemoteConnection(int localWindowSize, int localPacketSize, ConnectionParameters destination) throws IOException, ConnectionException {
        // Uses the local host address with port 0 as the origin; getLocalHost may throw
        // UnknownHostException, an IOException.
        String localAddress = InetAddress.getLocalHost().getHostAddress();
        return openRemoteConnection(localWindowSize, localPacketSize, destination, new ConnectionParameters(localAddress, 0));
    }

    public ProtocolVersion getServerVersion() {
        return transport.getServerVersion();
    }
}
