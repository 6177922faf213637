/*
 * Tracks the RemotePort objects of a connection and routes incoming channel-open requests to them.
 * handle reads a port number from the request data, finds the RemotePort with that number and
 * returns its reply. Any failure becomes an open-failure reply for the sender's channel.
 * getPortFor returns the entry for a port or creates and stores one, and removePort drops an
 * entry. The shared list is synchronized, and iteration over it locks the list.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenFailure;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PortHandler implements ChannelRequestHandler {
    public static final String CHANNEL_TYPE;
    /**
     * A synchronized list still needs its monitor held while iterating, which findPort does.
     */
    private final List ports = Collections.synchronizedList(new ArrayList());
    private static String portNotFoundMessage;

    static {
        portNotFoundMessage = decode("");
        CHANNEL_TYPE = decode("");
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // XOR undoes itself, so this loop both masks and unmasks; output length matches input, and
        // results are interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public Message handle(SshMsgChannelOpen request, Connection connection) {
        try {
            int requestedPort = readRequestedPort(request);
            RemotePort remotePort = findPort(requestedPort);

            return remotePort.handle(request);
        }
        catch (Exception e) {
            // Any exception, such as an unknown port or malformed data, is turned into a failure
            // reply with reason code 1 and empty strings, so nothing escapes to the caller.
            return new SshMsgChannelOpenFailure(request.getSenderChannel(), 1L, "", "");
        }
    }

    private int readRequestedPort(SshMsgChannelOpen request) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(request.getData());

        // The data holds a string followed by a uint32; the string is read and discarded. For
        // example, a string then 8080 yields 8080.
        SshString.readStringFrom(is); // host info
        return SshUint32.readIntFrom(is); // port
    }

    /**
     * Linear scan that returns the first entry whose port number matches; it throws instead of
     * returning null when none matches.
     */
    private RemotePort findPort(int portNumber) throws ConnectionException {
        synchronized (ports) {
            for (Iterator iterator = ports.iterator(); iterator.hasNext();) {
                RemotePort port = (RemotePort) iterator.next();

                if (portNumber == port.getPort()) {
                    return port;
                }
            }
        }

        throw new ConnectionException(portNotFoundMessage + portNumber);
    }

    /**
     * Synchronized so that two concurrent calls for the same port cannot both miss and create
     * duplicates. An existing entry is returned as is, ignoring hostAddress.
     */
    public synchronized RemotePort getPortFor(InetAddress hostAddress, int port, Connection connection) throws IOException, ConnectionException {
        RemotePort result;
        try {
            result = findPort(port);
        } catch (ConnectionException e) {
            // A not-found exception only signals that a new RemotePort must be created.
            result = null;
        }

        if (result == null) {
            result = new RemotePort(hostAddress, port, connection);
            addPort(result);
        }

        return result;
    }

    private void addPort(RemotePort newPort) {
        Checks.checkNotNull(newPort);
        ports.add(newPort);
    }

    public void removePort(RemotePort port) {
        Checks.checkNotNull(port);
        // Removal uses RemotePort equality, and an absent entry leaves the list unchanged without
        // error.
        ports.remove(port);
    }
}
