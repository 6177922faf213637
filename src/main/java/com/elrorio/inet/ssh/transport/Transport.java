/*
 * Drives one SSH connection over a socket. initProtocol exchanges identification lines,
 * exchangeKeys negotiates algorithms and installs them in the packet reader and writer, and
 * sendMessage and receiveMessage carry the messages of the layers above. Incoming payloads are
 * mapped by their type byte to a registered class and parsed through its static readFrom, and
 * readMessage consumes the transport messages that handle themselves. Subclasses supply the suite
 * choice, the exchange itself and the keys each direction uses.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.messages.SshMsgDisconnect;
import com.elrorio.inet.ssh.transport.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.transport.messages.SshMsgNewKeys;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceRequest;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnimplemented;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnknown;
import com.elrorio.inet.ssh.transport.messages.TransportDispatchable;
import com.elrorio.inet.ssh.transport.messages.TransportMessageDispatcher;
import com.elrorio.util.Flags;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * The SSH transport layer over a socket (RFC 4253): version exchange, binary
 * packets, key exchange and re-exchange, and the messages registered by type.
 * TransportClient and TransportServer give the side-specific steps.
 */
public abstract class Transport implements TransportMessageDispatcher {

    protected final Socket socket;
    protected final TransportConfiguration configuration;
    protected final AlgorithmFactory factory;
    protected final Flags logger;
    protected final InputStream in;
    protected final BufferedOutputStream out;
    protected final BinaryPacketReader reader;
    protected final BinaryPacketWriter writer;
    protected ProtocolVersion localVersion;
    protected ProtocolVersion remoteVersion;
    protected AlgorithmSuite currentSuite;
    protected byte[] sessionId;

    /**
     * Maps each type byte to a message class; the map is synchronized, so registrations and
     * lookups from different threads are serialized.
     */
    private final Map messages = Collections.synchronizedMap(new HashMap());
    private final Object sendLock = new Object();
    /**
     * Non-null while a key exchange runs; read and written under sendLock, which makes other
     * senders wait.
     */
    private Thread kexThread;

    protected Transport(Socket socket, TransportConfiguration configuration) throws IOException {
        this.socket = socket;
        this.configuration = configuration;
        factory = configuration.getAlgorithmFactory();
        logger = configuration.createLogger();
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
        reader = new BinaryPacketReader(in, configuration.checkMac());
        writer = new BinaryPacketWriter(out);
        // Only transport-layer types are registered here; any other type read before its class is
        // registered becomes SshMsgUnknown.
        registerMessage(SshMsgDisconnect.TYPE, SshMsgDisconnect.class);
        registerMessage(SshMsgIgnore.TYPE, SshMsgIgnore.class);
        registerMessage(SshMsgUnimplemented.TYPE, SshMsgUnimplemented.class);
        registerMessage(SshMsgKexInit.TYPE, SshMsgKexInit.class);
        registerMessage(SshMsgNewKeys.TYPE, SshMsgNewKeys.class);
        registerMessage(SshMsgServiceRequest.TYPE, SshMsgServiceRequest.class);
        registerMessage(SshMsgServiceAccept.TYPE, SshMsgServiceAccept.class);
    }

    public abstract ProtocolVersion getClientVersion();

    public abstract ProtocolVersion getServerVersion();

    protected abstract AlgorithmSuite getSuite(SshMsgKexInit local, SshMsgKexInit remote) throws TransportException;

    protected abstract KeyCreator runKeyExchange() throws IOException;

    protected abstract void setReaderAlgorithms(KeyCreator keys) throws TransportException;

    protected abstract void setWriterAlgorithms(KeyCreator keys) throws TransportException;

    public Socket getSocket() {
        return socket;
    }

    public AlgorithmSuite getCurrentSuite() {
        return currentSuite;
    }

    /** The exchange hash of the first key exchange; null before it. */
    public byte[] getSessionId() {
        return sessionId;
    }

    /** Messages of this type are read by the class's static readFrom(InputStream). */
    public void registerMessage(int type, Class messageClass) {
        messages.put(Integer.valueOf(type), messageClass);
    }

    /** Sends and receives the identification strings (RFC 4253, 4.2). */
    protected void initProtocol() throws IOException {
        localVersion = configuration.createProtocolVersion();
        // Sending first means neither side waits for the other's line before writing its own.
        localVersion.writeTo(out);
        remoteVersion = ProtocolVersion.readFrom(in);
        String version = remoteVersion.getProtocolVersion();
        // 1.99 is accepted because it marks a server that also speaks version 2.0.
        if (!version.equals("2.0") && !version.equals("1.99"))
            throw new TransportException("unsupported protocol version: " + remoteVersion);
        logger.debug("remote version " + remoteVersion);
    }

    protected void exchangeKeys() throws IOException {
        exchangeKeys(null);
    }

    /** Runs a key exchange (RFC 4253, 7); remote is the peer's KEXINIT when the peer began it. */
    protected void exchangeKeys(SshMsgKexInit remote) throws IOException {
        synchronized (sendLock) {
            // Set before KEXINIT is sent, so other threads calling sendMessage wait until the
            // exchange ends.
            kexThread = Thread.currentThread();
        }
        try {
            SshMsgKexInit local = factory.createKexInit();
            sendMessage(local);
            // When the peer began the exchange, receiveMessage has already read its KEXINIT and
            // passes it in; otherwise the next message must be the peer's KEXINIT.
            if (remote == null)
                remote = (SshMsgKexInit) expect(readMessage(), SshMsgKexInit.class);
            currentSuite = getSuite(local, remote);
            KeyCreator keys = runKeyExchange();
            // Only the first exchange sets the session id; re-exchanges keep it.
            if (sessionId == null)
                sessionId = keys.getSessionId();
            sendMessage(new SshMsgNewKeys());
            // The writer switches right after NEWKEYS is sent, so NEWKEYS itself goes out under
            // the old keys and everything after it under the new ones.
            setWriterAlgorithms(keys);
            expect(readMessage(), SshMsgNewKeys.class);
            // Likewise, the reader switches only after the peer's NEWKEYS has been read under the
            // old keys.
            setReaderAlgorithms(keys);
            logger.debug("keys exchanged: " + currentSuite.getKeyExchange());
        } finally {
            // Runs even when the exchange fails, so waiting senders are released rather than
            // blocked for ever.
            synchronized (sendLock) {
                kexThread = null;
                sendLock.notifyAll();
            }
        }
    }

    private Message expect(Message message, Class type) throws TransportException {
        if (!type.isInstance(message))
            throw new TransportException("unexpected message in key exchange: " + message);
        return message;
    }

    /** Sends a message; while a key exchange runs, only its own thread sends. */
    public void sendMessage(Message message) throws IOException {
        synchronized (sendLock) {
            // The key-exchange thread itself passes, since it must send KEXINIT and NEWKEYS; an
            // interrupt while waiting becomes InterruptedIOException.
            while (kexThread != null && kexThread != Thread.currentThread()) {
                try {
                    sendLock.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            logger.debug("send " + message);
            writer.write(message);
        }
    }

    /** The next message for the layers above; a KEXINIT from the peer runs a key re-exchange first. */
    public Message receiveMessage() throws IOException {
        for (;;) {
            Message message = readMessage();
            // A KEXINIT read while an exchange is already running goes back to the caller instead
            // of starting another exchange.
            if (!(message instanceof SshMsgKexInit) || kexThread != null)
                return message;
            // After the re-exchange the loop reads on, so the caller only ever sees a message that
            // is not a KEXINIT.
            exchangeKeys((SshMsgKexInit) message);
        }
    }

    /** Reads the next message that the transport does not consume itself. */
    protected Message readMessage() throws IOException {
        for (;;) {
            byte[] payload = reader.read();
            if (payload.length == 0)
                throw new TransportException("empty payload");
            int type = payload[0] & 0xff;
            Class messageClass = (Class) messages.get(Integer.valueOf(type));
            Message message;
            if (messageClass == null) {
                byte[] data = new byte[payload.length - 1];
                System.arraycopy(payload, 1, data, 0, data.length);
                message = new SshMsgUnknown(type, data);
            } else {
                message = parse(messageClass, new ByteArrayInputStream(payload, 1, payload.length - 1));
            }
            logger.debug("received " + message);
            if (message instanceof SshMsgDisconnect)
                throw new TransportException("disconnected: " + message);
            // A dispatchable message whose accept(this) returns true counts as handled here, so
            // reading continues; all others go back to the caller.
            if (!(message instanceof TransportDispatchable) || !((TransportDispatchable) message).accept(this))
                return message;
        }
    }

    private static Message parse(Class messageClass, InputStream data) throws IOException {
        try {
            // Looks up readFrom(InputStream) by reflection and calls it statically, so each
            // registered class must declare it.
            return (Message) messageClass.getMethod("readFrom", new Class[] {InputStream.class}).invoke(null, new Object[] {data});
        } catch (InvocationTargetException e) {
            // An IOException thrown inside readFrom passes on unchanged; other causes are wrapped
            // in TransportException.
            if (e.getCause() instanceof IOException)
                throw (IOException) e.getCause();
            throw new TransportException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
        } catch (Exception e) {
            throw new TransportException(e);
        }
    }

    public boolean onSshMsgIgnore(SshMsgIgnore message) {
        return true;
    }

    /** Answers a message of an unknown type with SSH_MSG_UNIMPLEMENTED (RFC 4253, 11.4). */
    public boolean onSshMsgUnknown(SshMsgUnknown message) {
        try {
            // Masking yields the unsigned 32-bit number of the packet just read; for example, an
            // int of -2 becomes 4294967294.
            sendMessage(new SshMsgUnimplemented(reader.getSequence() & 0xffffffffL));
        } catch (IOException e) {
            unrecoverableError(e);
        }
        // Returning true marks the message as consumed, so readMessage does not hand it up.
        return true;
    }

    protected Cipher getClientServerCipher(KeyCreator keys, int mode) throws TransportException {
        // Letters follow RFC 4253, 7.2: A and C give the client-to-server IV and key, B and D the
        // server-to-client ones, E and F the MAC keys.
        return factory.getCipher(currentSuite.getClientServerEncryption(), mode, keys, 'A', 'C');
    }

    protected Cipher getServerClientCipher(KeyCreator keys, int mode) throws TransportException {
        return factory.getCipher(currentSuite.getServerClientEncryption(), mode, keys, 'B', 'D');
    }

    protected Mac getClientServerMac(KeyCreator keys) throws TransportException {
        return factory.getMac(currentSuite.getClientServerMac(), keys, 'E');
    }

    protected Mac getServerClientMac(KeyCreator keys) throws TransportException {
        return factory.getMac(currentSuite.getServerClientMac(), keys, 'F');
    }

    /** Tells the peer why (SSH_MSG_DISCONNECT with the reason code) and closes. */
    protected void unrecoverableTransportError(TransportException exception, int reason) {
        try {
            // A failure to send the disconnect is ignored; the socket is closed either way.
            sendMessage(new SshMsgDisconnect(reason, exception.getMessage()));
        } catch (IOException e) {
        }
        close();
    }

    protected void unrecoverableError(Exception exception) {
        logger.error(String.valueOf(exception));
        close();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
