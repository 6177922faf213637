/*
 * Client side of the SSH transport, built on the base Transport. connect() runs the version
 * exchange and then the key exchange, and closes the connection if either fails. The protected
 * overrides supply the client's choices: the algorithm suite is built with the local KEXINIT
 * first, the key exchange runs its client side, and each direction gets its own algorithms.
 * requestService() is meant to be called after connect(), once keys are in place.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.compression.Compression;
import com.elrorio.inet.ssh.transport.kex.KeyExchange;
import com.elrorio.inet.ssh.transport.keyformat.KeyFormat;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceRequest;

import java.io.IOException;
import java.net.Socket;

import javax.crypto.Cipher;

/**
 * The client side of the transport: connect() exchanges versions and keys,
 * checking the server's host key with the configured HostKeyVerifier;
 * requestService() asks for a service such as "ssh-userauth".
 */
public class TransportClient extends Transport {

    public TransportClient(Socket socket, TransportConfiguration configuration) throws IOException {
        super(socket, configuration);
    }

    public void connect() throws IOException {
        try {
            initProtocol();
            exchangeKeys();
        } catch (IOException e) {
            // Closes the connection before rethrowing, so a failed handshake never leaves a
            // half-open socket behind for the caller to clean up.
            close();
            throw e;
        }
    }

    /** Sends SSH_MSG_SERVICE_REQUEST and waits for its SSH_MSG_SERVICE_ACCEPT (RFC 4253, 10). */
    public void requestService(String name) throws IOException {
        sendMessage(new SshMsgServiceRequest(name));
        // The next message received must be the accept; any other message, including a disconnect,
        // ends the request with an exception that names it.
        Message message = receiveMessage();
        if (!(message instanceof SshMsgServiceAccept))
            throw new TransportException("service " + name + " not accepted: " + message);
    }

    public ProtocolVersion getClientVersion() {
        return localVersion;
    }

    public ProtocolVersion getServerVersion() {
        return remoteVersion;
    }

    protected AlgorithmSuite getSuite(SshMsgKexInit local, SshMsgKexInit remote) throws TransportException {
        return new AlgorithmSuite(local, remote);
    }

    protected KeyCreator runKeyExchange() throws IOException {
        // currentSuite holds the names agreed from both KEXINIT messages, and the factory turns
        // those names into working objects.
        KeyExchange exchange = factory.getKeyExchange(currentSuite.getKeyExchange(), this);
        KeyFormat format = factory.getKeyFormat(currentSuite.getServerHostKeyFormat());
        return exchange.runClient(format, configuration.getHostKeyVerifier(), configuration.checkServerKeySignature());
    }

    protected void setReaderAlgorithms(KeyCreator keys) throws TransportException {
        // The reader decodes what the server sends, so every inbound algorithm comes from the
        // server-to-client choice; compression runs in UNCOMPRESS mode.
        reader.setCompression(factory.getCompression(currentSuite.getServerClientCompr(), Compression.UNCOMPRESS));
        reader.setCipher(getServerClientCipher(keys, Cipher.DECRYPT_MODE));
        reader.setMac(getServerClientMac(keys));
    }

    protected void setWriterAlgorithms(KeyCreator keys) throws TransportException {
        // The writer takes the client-to-server choices, mirroring the reader, and compresses
        // outgoing payloads.
        writer.setCompression(factory.getCompression(currentSuite.getClientServerCompr(), Compression.COMPRESS));
        writer.setCipher(getClientServerCipher(keys, Cipher.ENCRYPT_MODE));
        writer.setMac(getClientServerMac(keys));
    }
}
