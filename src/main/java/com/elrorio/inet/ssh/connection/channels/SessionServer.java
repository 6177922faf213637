/*
 * Server side of an SSH session channel. The constructor confirms the peer's channel-open with
 * fixed local window and packet sizes, fills a table of request processors keyed by request type,
 * and registers the channel with the connection. Incoming requests go through processRequest,
 * which looks up a processor by type and answers with success or failure. The subsystem processor
 * calls back into startSubSystem, which builds a subsystem from a factory registered for all
 * sessions through addSubSystem.
 */
package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.Connection;
import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelSuccess;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SessionServer extends Channel {
    public static final String TYPE;

    /**
     * This side's initial window, advertised to the peer in the open confirmation; 65535 is the
     * largest unsigned 16-bit value.
     */
    protected static final int DEFAULT_WINDOW_SIZE = 65535;
    protected static final int DEFAULT_PACKET_SIZE = 32767;

    protected Map requestProcessors;
    protected SessionServer$Command command;
    protected Map subsystems;
    private static final Map factories = Collections.synchronizedMap(new HashMap());

    /**
     * Sends the open confirmation before any channel object exists, then returns parameters that
     * pair the fixed local sizes with the peer's channel number, window and packet limit taken
     * from its open message.
     */
    protected static Channel$Parameters open(long channelId, SshMsgChannelOpen channelOpen, Connection connection) throws IOException, ConnectionException {
        connection.sendMessage(new SshMsgChannelOpenConfirmation(channelOpen.getSenderChannel(), channelId, DEFAULT_WINDOW_SIZE, DEFAULT_PACKET_SIZE, new byte[0]));
        return new Channel$Parameters(TYPE, channelId, DEFAULT_WINDOW_SIZE, DEFAULT_PACKET_SIZE, channelOpen.getSenderChannel(), channelOpen.getInitialWindowSize(), channelOpen.getMaxPacketSize());
    }

    public SessionServer(long channelId, SshMsgChannelOpen channelOpen, Connection connection) throws IOException, ConnectionException {
        super(open(channelId, channelOpen, connection), connection);
        requestProcessors = Collections.synchronizedMap(new HashMap());
        // Only the subsystem request type has a processor by default; any other type finds none
        // and is answered with a failure in processRequest.
        requestProcessors.put(SUBSYSTEM_REQUEST_TYPE, new SessionServer$SubsystemRequestProcessor(this));
        subsystems = Collections.synchronizedMap(new HashMap());
        dispatcher = new SessionServer$SessionDispatcher(this);
        // Registration comes last, so the connection only receives the channel after its
        // processors, subsystem map and dispatcher exist.
        this.connection.addChannel(this);
    }

    public void close() {
        if (!flowFlag && command != null) {
            command.stop();
        }
        super.close();
    }

    /** Registers the factory of the subsystem that a "subsystem" request names. */
    public static void addSubSystem(String name, SubSystemFactory factory) {
        // The factory table is static and shared by every session; registering a second factory
        // under the same name replaces the first.
        factories.put(name, factory);
    }

    /** Creates and starts the registered subsystem over this session's streams. */
    protected void startSubSystem(String name) throws IOException {
        SubSystemFactory factory = (SubSystemFactory) factories.get(name);
        if (factory == null)
            throw new ConnectionException("no subsystem " + name);
        // Starting the same subsystem name twice in one session replaces the instance stored under
        // that name.
        subsystems.put(name, factory.create(this));
    }

    protected void setCurrentCommand(SessionServer$Command command) throws ConnectionException {
        // When flowFlag is false and a command is already stored, a second command is refused
        // rather than overwriting the first.
        if (!flowFlag && this.command != null) {
            throw new ConnectionException(COMMAND_ALREADY_SET_MESSAGE);
        }
        this.command = command;
    }

    protected void processRequest(SshMsgChannelRequest channelRequest) {
        String type = channelRequest.getRequestType();
        try {
            // An unknown type yields a null processor, and the call on it throws and lands in the
            // catch below.
            SessionServer$RequestProcessor processor = (SessionServer$RequestProcessor) requestProcessors.get(type);
            processor.processRequest(channelRequest);

            if (channelRequest.wantReply()) {
                sendMessage(new SshMsgChannelSuccess(getRemoteNo()));
            }
        } catch (Exception e) {
            try {
                // Any exception becomes a channel failure, sent even when the peer asked for no
                // reply; an error while sending that failure is dropped.
                sendMessage(new SshMsgChannelFailure(getRemoteNo()));
            } catch (Exception ignored) {
            }
        }

    }

    static {
        TYPE = decode("");
    }

    private static final String SUBSYSTEM_REQUEST_TYPE = decode("");
    private static final String COMMAND_ALREADY_SET_MESSAGE = decode("");

    // XOR-decodes an obfuscated string literal
    private static String decode(String aData) {
        // Each character is XORed with a key taken cyclically from a five-entry table, so applying
        // the method twice restores its input; the result is interned.
        char[] data = aData.toCharArray();
        char[] staticXORKeys = new char[]{28, 119, 75, 29, 95};
        char rightOperand = 0;
        for (int i = 0; i < data.length; i++)
        {
            rightOperand = staticXORKeys[i % 5];
            data[i] = (char) (data[i] ^ rightOperand);
        }

        return new String(data).intern();
    }
}
