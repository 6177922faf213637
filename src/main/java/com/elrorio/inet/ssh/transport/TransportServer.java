/*
 * Runs the server side of one SSH connection on its own thread. start launches run, which does the
 * version exchange and key exchange from Transport, then expects exactly one service request,
 * checks it against the ServiceFactory, answers with an accept and hands the transport to the new
 * service. Key exchange signs with a host key pair taken from a copy of the configuration's keys,
 * and the reader is set for client-to-server traffic while the writer is set for server-to-client
 * traffic. Any failure in run goes to unrecoverableError and ends the thread.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.ServiceFactory;
import com.elrorio.inet.ssh.transport.compression.Compression;
import com.elrorio.inet.ssh.transport.kex.KeyExchange;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceRequest;
import com.elrorio.inet.util.ConnectionHandler;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyPair;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public class TransportServer extends Transport implements ConnectionHandler, Runnable {

    /**
     * A copy made in the constructor; keys added to the configuration afterwards are not seen by
     * this server.
     */
    protected final Map keys;
    /**
     * Read once in the constructor; a configuration whose factory was never set leaves this null.
     */
    protected final ServiceFactory serviceFactory;
    /**
     * Set only inside run, which both start and run check.
     */
    protected boolean started;

    public TransportServer(Socket socket, TransportConfiguration configuration) throws IOException {
        super(socket, configuration);
        started = false;
        keys = configuration.getKeys();
        serviceFactory = configuration.getFactory();
    }

    /**
     * The flag is set in run, not here, so a repeated call before the first run begins still
     * starts a thread, but that thread's run finds the flag set and returns. Because run holds
     * this object's monitor for the whole session setup, a call here during that time blocks until
     * run finishes.
     */
    public synchronized void start() {
        if (started)
            return;
        Thread thread = new Thread(this);
        // As a daemon, the session thread does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    public ProtocolVersion getClientVersion() {
        // On the server side the remote peer is the client.
        return remoteVersion;
    }

    public ProtocolVersion getServerVersion() {
        return localVersion;
    }

    protected AlgorithmSuite getSuite(SshMsgKexInit local, SshMsgKexInit remote) throws TransportException {
        // Passes the client's KEXINIT first and this server's own second, since here remote is the
        // client.
        return new AlgorithmSuite(remote, local);
    }

    protected KeyCreator runKeyExchange() throws IOException {
        // The key exchange and host key format are the names negotiated in currentSuite.
        KeyExchange exchange = factory.getKeyExchange(currentSuite.getKeyExchange(), this);
        KeyFormat format = factory.getKeyFormat(currentSuite.getServerHostKeyFormat());
        // The host key pair is looked up by the format's algorithm name, so a negotiated format
        // with no matching entry from addKey ends the exchange with a TransportException.
        return exchange.runServer(getKeyPairFor(format.getAlgorithm()), format);
    }

    protected void setReaderAlgorithms(KeyCreator keys) throws TransportException {
        // The server reads what the client sends, so the reader takes the client-to-server
        // compression, cipher and MAC, with decompression and decryption modes.
        Compression compression = factory.getCompression(currentSuite.getClientServerCompr(), Compression.UNCOMPRESS);
        Cipher cipher = getClientServerCipher(keys, Cipher.DECRYPT_MODE);
        Mac mac = getClientServerMac(keys);
        reader.setCompression(compression);
        reader.setCipher(cipher);
        reader.setMac(mac);
    }

    protected void setWriterAlgorithms(KeyCreator keys) throws TransportException {
        // The writer mirrors the reader: server-to-client algorithms, with compression and
        // encryption modes.
        Compression compression = factory.getCompression(currentSuite.getServerClientCompr(), Compression.COMPRESS);
        Cipher cipher = getServerClientCipher(keys, Cipher.ENCRYPT_MODE);
        Mac mac = getServerClientMac(keys);
        writer.setCompression(compression);
        writer.setCipher(cipher);
        writer.setMac(mac);
    }

    protected KeyPair getKeyPairFor(String algorithm) throws TransportException {
        // The message is strings[1] followed by the algorithm name.
        KeyPair keyPair = (KeyPair)keys.get(algorithm);
        if (keyPair == null)
            throw new TransportException((new StringBuffer()).append(TransportServer.strings[1]).append(algorithm).toString());
        else
            return keyPair;
    }

    public synchronized void run() {
        if (started)
            return;
        // Set while the monitor is held, so any later run call on this object returns at the check
        // above.
        started = true;
        try {
            initProtocol();
            exchangeKeys();
            logger.log(TransportServer.strings[4]);
        }
        catch (Exception exception) {
            // A failure in version or key exchange ends the thread before any message is read.
            unrecoverableError(exception);
            return;
        }
        try {
            // The first message after key exchange must be a service request; anything else fails
            // in assertIsServiceRequest.
            Message message = receiveMessage();
            assertIsServiceRequest(message);
            String serviceName = ((SshMsgServiceRequest)message).getServiceName();
            // Logged before the support check, so an unsupported name is also logged.
            logger.log((new StringBuffer()).append(TransportServer.strings[3]).append(serviceName).toString());
            assertIsValidService(serviceName);
            // The accept is sent before createService, so the client receives it before the
            // service starts using this transport.
            sendMessage(new SshMsgServiceAccept(serviceName));
            serviceFactory.createService(serviceName, this);
        }
        catch (Exception exception) {
            unrecoverableError(exception);
            return;
        }
    }

    /**
     * On a non-request message, reports the error with code 2 to unrecoverableTransportError and
     * then throws the same exception, which run's catch passes to unrecoverableError.
     */
    protected void assertIsServiceRequest(Message message) throws IOException {
        if (message instanceof SshMsgServiceRequest)
            return;
        // The message is appended through its toString, or as "null" if it is null.
        TransportException exception = new TransportException((new StringBuffer()).append(TransportServer.strings[0]).append(message).toString());
        unrecoverableTransportError(exception, 2);
        throw exception;
    }

    /**
     * An unsupported name is reported with code 7 and then thrown, as in assertIsServiceRequest.
     */
    protected void assertIsValidService(String serviceName) throws IOException {
        if (serviceFactory.isServiceSupported(serviceName)) {
            return;
        } else {
            TransportException exception = new TransportException((new StringBuffer()).append(TransportServer.strings[2]).append(serviceName).toString());
            unrecoverableTransportError(exception, 7);
            throw exception;
        }
    }

    /**
     * Message and log text: index 0 prefixes an unexpected message, 1 a missing host key, 2 an
     * unsupported service, 3 a service request log line, and 4 is logged after key exchange.
     */
    private static String strings[];

    // Decodes the obfuscated message strings
    static {
        String values[] = new String[5];
        String s = "";
        char chars[] = s.toCharArray();
        // Each string uses the same position-keyed XOR, e.g. index 4 gives 4 % 5 = 4 and key 93.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 13; break;
                case 1: key = 64; break;
                case 2: key = 68; break;
                case 3: key = 6; break;
                default: key = 93; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[0] = (new String(chars)).intern();
        s = "";
        chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 13; break;
                case 1: key = 64; break;
                case 2: key = 68; break;
                case 3: key = 6; break;
                default: key = 93; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[1] = (new String(chars)).intern();
        s = "";
        chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 13; break;
                case 1: key = 64; break;
                case 2: key = 68; break;
                case 3: key = 6; break;
                default: key = 93; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[2] = (new String(chars)).intern();
        s = "";
        chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 13; break;
                case 1: key = 64; break;
                case 2: key = 68; break;
                case 3: key = 6; break;
                default: key = 93; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[3] = (new String(chars)).intern();
        s = "";
        chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 13; break;
                case 1: key = 64; break;
                case 2: key = 68; break;
                case 3: key = 6; break;
                default: key = 93; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[4] = (new String(chars)).intern();
        strings = values;
    }
}
