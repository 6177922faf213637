/*
 * SSH channel that carries a TCP connection, described by a target host and port plus an
 * originator host and port. createDirect asks the peer to open such a channel, encoding both
 * address pairs into the open message with getOpenChannelData. createForwarded instead builds a
 * channel from an open message the peer sent, reading the same four fields back in the same order.
 * Both paths end in the constructor, which stores the address pairs and registers the channel with
 * the connection, and the getters read those pairs back.
 */
package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.Connection;
import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TcpChannel extends Channel {
    public static TcpChannel createDirect(long localWindowSize, long localPacketSize, ConnectionParameters connectionParameters, ConnectionParameters originatorParameters, Connection connection) throws IOException, ConnectionException {
        Checks.checkNotNull(connectionParameters);
        Checks.checkNotNull(originatorParameters);
        Checks.checkNotNull(connection);
        // The local channel number is chosen here, while the peer's channel number, window and
        // packet limit come from the confirmation that requestChannel returns.
        Channel$Parameters parameters = openChannel(DIRECT_NAME, localWindowSize, localPacketSize, connectionParameters, originatorParameters, connection);
        return new TcpChannel(parameters, connectionParameters, originatorParameters, connection);
    }

    public static TcpChannel createForwarded(long localWindowSize, long localPacketSize, SshMsgChannelOpen channelOpen, Connection connection) throws IOException {
    	boolean savedFlowFlag = flowFlag;
        Checks.checkNotNull(channelOpen);
        Checks.checkNotNull(connection);
        // No confirmation is sent here; the local parameters are built from the next free channel
        // id and the peer's channel number, window and packet limit in its open message.
        long channelNo = connection.getNextChannelId();
        Channel$Parameters parameters = new Channel$Parameters(FORWARDED_NAME, channelNo, localWindowSize, localPacketSize, channelOpen.getSenderChannel(), channelOpen.getInitialWindowSize(), channelOpen.getMaxPacketSize());
        ByteArrayInputStream inputStream = new ByteArrayInputStream(channelOpen.getData());
        // The fields are read in the order getOpenChannelData writes them: target host string,
        // target port, originator host string, originator port.
        String connectionHost = new String(SshString.readByteArrayFrom(inputStream), CHAR_ENCODING_NAME);
        int connectionPort = SshUint32.readIntFrom(inputStream);
        ConnectionParameters connectionParameters = new ConnectionParameters(connectionHost, connectionPort);
        String originatorHost = new String(SshString.readByteArrayFrom(inputStream), CHAR_ENCODING_NAME);
        int originatorPort = SshUint32.readIntFrom(inputStream);
        ConnectionParameters originatorParameters = new ConnectionParameters(originatorHost, originatorPort);
        TcpChannel channel = new TcpChannel(parameters, connectionParameters, originatorParameters, connection);
        if (Checks.flowCounter != 0) {
            flowFlag = !savedFlowFlag;
        }

        return channel;
    }

    protected static Channel$Parameters openChannel(String channelType, long localWindowSize, long localPacketSize, ConnectionParameters connectionParameters, ConnectionParameters originatorParameters, Connection connection) throws IOException, ConnectionException {
        // Takes a new local channel id, sends the open request with the encoded addresses, and
        // builds parameters from the local sizes plus the values in the peer's confirmation.
        long channelNo = connection.getNextChannelId();
        byte[] data = getOpenChannelData(connectionParameters, originatorParameters);
        SshMsgChannelOpenConfirmation msg = connection.requestChannel(new SshMsgChannelOpen(channelType, channelNo, localWindowSize, localPacketSize, data));
        return new Channel$Parameters(channelType, channelNo, localWindowSize, localPacketSize, msg.getSenderChannel(), msg.getInitialWindowSize(), msg.getMaxPacketSize());
    }

    protected static byte[] getOpenChannelData(ConnectionParameters connectionParameters, ConnectionParameters originatorParameters) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Each host is turned into bytes with the class's named charset and written as an SSH
        // string, followed by its port as a 32-bit integer; createForwarded parses exactly this
        // layout.
        SshString.writeByteArrayTo(connectionParameters.getHost().getBytes(CHAR_ENCODING_NAME), outputStream);
        SshUint32.writeIntTo(connectionParameters.getPort(), outputStream);
        SshString.writeByteArrayTo(originatorParameters.getHost().getBytes(CHAR_ENCODING_NAME), outputStream);
        SshUint32.writeIntTo(originatorParameters.getPort(), outputStream);
        return outputStream.toByteArray();
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String aData) {
        // Each character is XORed with a key taken cyclically from the five-entry table, so
        // position 7 uses key index 2, the underscore, and applying the method twice restores the
        // input; the result is interned.
        char[] data = aData.toCharArray();
        char[] staticXORKeys = new char[]{'|','\\','_','z','K'};
        char rightOperand = 0;
        for (int i = 0; i < data.length; i++)
        {
            rightOperand = staticXORKeys[i % 5];
            data[i] = (char) (data[i] ^ rightOperand);
        }

        return new String(data).intern();
    }
    private static final String DIRECT_NAME = decode("");
    private static final String CHAR_ENCODING_NAME = decode("");
    private static final String FORWARDED_NAME = decode("");
    /**
     * The target and originator addresses are fixed at construction and exposed read-only through
     * the four getters.
     */
    private final ConnectionParameters connectionParameters;
    private final ConnectionParameters originatorParameters;

    protected TcpChannel(Channel$Parameters parameters, ConnectionParameters connectionParameters, ConnectionParameters originatorParameters, Connection connection) {
        super(parameters, connection);
        this.connectionParameters = connectionParameters;
        this.originatorParameters = originatorParameters;
        // The channel is registered only after both address fields are set, so the connection
        // never sees it without them.
        this.connection.addChannel(this);
    }

    public String getConnectionHost() {
        return this.connectionParameters.getHost();
    }

    public int getConnectionPort() {
        return this.connectionParameters.getPort();
    }

    public String getOriginatorHost() {
        return this.originatorParameters.getHost();
    }

    public int getOriginatorPort() {
        return this.originatorParameters.getPort();
    }
}
