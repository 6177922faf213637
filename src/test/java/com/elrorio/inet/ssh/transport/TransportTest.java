/*
 * Exercises the SSH transport packet layer with a TransportClient and a TransportServer joined by
 * a Loopback socket pair. exchange() passes Diffie-Hellman, KEXINIT, IGNORE, an unknown message
 * and NEWKEYS between the two ends; it runs first in plain text, then again after both ends are
 * given the same negotiated suite and keys. Further tests cover algorithm negotiation from two
 * KEXINIT name-lists, how far a real client and server handshake gets, host key rejection and
 * truncated input.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.Loopback;
import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.transport.kex.messages.SshMsgKexDhInit;
import com.elrorio.inet.ssh.transport.kex.messages.SshMsgKexDhReply;
import com.elrorio.inet.ssh.transport.keyformat.DSSKeyFormat;
import com.elrorio.inet.ssh.transport.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.transport.messages.SshMsgNewKeys;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnimplemented;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnknown;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPairGenerator;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(20)
class TransportTest {

    private final Loopback loopback = new Loopback();

    @AfterEach
    void close() throws IOException {
        loopback.close();
    }

    /**
     * Both ends get a fixed protocol and software version; the handshake test overrides the
     * server's software version to tell the two ends apart.
     */
    static TransportConfiguration configuration() {
        TransportConfiguration configuration = new TransportConfiguration();
        configuration.setProtocolVersion("2.0");
        configuration.setSoftVersion("test_1.0");
        return configuration;
    }

    /**
     * Name-lists in KEXINIT order: key exchange and host key, then cipher, MAC and compression,
     * each for client-to-server then server-to-client, then the two language lists; the cookie is
     * 16 zero bytes and no guessed packet follows.
     */
    private static SshMsgKexInit kexInit(String ciphers, String macs, String compressions) {
        return new SshMsgKexInit(new byte[16], new String[] {"diffie-hellman-group1-sha1", "", ciphers, ciphers,
                macs, macs, compressions, compressions, "", ""}, false);
    }

    /** The messages of the transport both ways; Ignore is consumed, Unknown answered with Unimplemented. */
    private static void exchange(Transport client, Transport server) throws IOException {
        // Each end registers the Diffie-Hellman message it is to receive.
        server.registerMessage(SshMsgKexDhInit.TYPE, SshMsgKexDhInit.class);
        client.registerMessage(SshMsgKexDhReply.TYPE, SshMsgKexDhReply.class);
        BigInteger e = new BigInteger("123456789012345678901234567890");
        client.sendMessage(new SshMsgKexDhInit(e));
        assertEquals(e, ((SshMsgKexDhInit) server.readMessage()).getE());
        server.sendMessage(new SshMsgKexDhReply(new byte[] {1, 2, 3}, BigInteger.TEN, new byte[] {4, 5}));
        SshMsgKexDhReply reply = (SshMsgKexDhReply) client.readMessage();
        assertArrayEquals(new byte[] {1, 2, 3}, reply.getServerHostKey());
        assertEquals(BigInteger.TEN, reply.getF());
        assertArrayEquals(new byte[] {4, 5}, reply.getSignature());

        SshMsgKexInit sent = new AlgorithmFactory().createKexInit();
        client.sendMessage(sent);
        // The default KEXINIT from AlgorithmFactory must arrive unchanged, byte for byte.
        assertArrayEquals(sent.toByteArray(), ((SshMsgKexInit) server.readMessage()).toByteArray());

        // readMessage swallows IGNORE, so the server's next message is NEWKEYS; type 200 is
        // unknown to the server, so it answers the client with UNIMPLEMENTED.
        client.sendMessage(new SshMsgIgnore(new byte[] {9}));
        client.sendMessage(new SshMsgUnknown(200, new byte[] {7, 7}));
        client.sendMessage(new SshMsgNewKeys());
        assertTrue(server.readMessage() instanceof SshMsgNewKeys);
        SshMsgUnimplemented unimplemented = (SshMsgUnimplemented) client.readMessage();
        // The number in the UNIMPLEMENTED reply is checked against the server reader's sequence
        // counter, read after NEWKEYS.
        assertEquals(server.reader.getSequence() - 1, unimplemented.getMessageNo());
    }

    @Test
    void packetLayerPlainAndWithNegotiatedCipherMacAndCompression() throws Exception {
        Socket[] pair = loopback.pair();
        TransportClient client = new TransportClient(pair[0], configuration());
        TransportServer server = new TransportServer(pair[1], configuration());
        exchange(client, server);

        // Worked negotiation: the client offers aes128-cbc first and the server also lists it, so
        // client-to-server encryption is aes128-cbc even though the server prefers 3des-cbc.
        AlgorithmSuite suite = new AlgorithmSuite(kexInit("aes128-cbc,3des-cbc", "hmac-md5", "zlib,none"),
                kexInit("3des-cbc,aes128-cbc,aes128-ctr", "hmac-sha1,hmac-md5", "none,zlib"));
        assertEquals("aes128-cbc", suite.getClientServerEncryption());
        // Both ends share one suite and one KeyCreator, so each writer's cipher, MAC and
        // compression match the reader at the other end.
        client.currentSuite = suite;
        server.currentSuite = suite;
        byte[] h = {1, 2, 3, 4, 5, 6, 7, 8};
        // A fixed shared secret, the same hash bytes twice, and SHA-1 as the hash for deriving
        // keys.
        KeyCreator keys = new KeyCreator(new BigInteger("98765432109876543210"), h, h, "SHA-1");
        client.setWriterAlgorithms(keys);
        client.setReaderAlgorithms(keys);
        server.setWriterAlgorithms(keys);
        server.setReaderAlgorithms(keys);
        // The same exchange now runs encrypted, with a MAC, and compressed.
        exchange(client, server);

        // Only the client's writer moves to aes128-ctr and hmac-sha1 while the server still reads
        // with aes128-cbc and hmac-md5, so the server cannot read the next packet.
        client.currentSuite = new AlgorithmSuite(kexInit("aes128-ctr", "hmac-sha1", "none"), kexInit("aes128-ctr", "hmac-sha1", "none"));
        client.setWriterAlgorithms(keys);
        client.sendMessage(new SshMsgNewKeys());
        assertThrows(TransportException.class, server::readMessage);
    }

    @Test
    void negotiationTakesTheClientsFirstCommonNameOrFails() throws Exception {
        // The client's order decides: aes128-ctr, hmac-md5 and zlib are the client's first names
        // that the server also lists, against the server's own first choices 3des-cbc, hmac-sha1
        // and none.
        SshMsgKexInit client = kexInit("aes128-ctr,3des-cbc", "hmac-md5,hmac-sha1", "zlib,none");
        AlgorithmSuite suite = new AlgorithmSuite(client, kexInit("3des-cbc,aes128-ctr", "hmac-sha1,hmac-md5", "none,zlib"));
        assertEquals("aes128-ctr", suite.getServerClientEncryption());
        assertEquals("hmac-md5", suite.getServerClientMac());
        assertEquals("zlib", suite.getClientServerCompr());
        // aes128-cbc is not in the client's cipher list, so there is no common name and
        // construction fails.
        assertThrows(TransportException.class, () -> new AlgorithmSuite(client, kexInit("aes128-cbc", "hmac-sha1", "none")));
    }

    @Test
    void clientAgainstServerOverLoopback() throws Exception {
        Socket[] pair = loopback.pair();
        TransportConfiguration serverConfiguration = configuration();
        serverConfiguration.setSoftVersion("server_2.1");
        // A 1024-bit DSA pair serves as the server host key under DSSKeyFormat's algorithm name.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        serverConfiguration.addKey(DSSKeyFormat.ALGORITHM, generator.generateKeyPair());
        new TransportServer(pair[1], serverConfiguration).start();
        TransportClient client = new TransportClient(pair[0], configuration());
        // the server stops at DSSKeyFormat.format (hidden charset) and closes the socket
        assertThrows(IOException.class, client::connect);
        // The version exchange and the negotiation finish before the failure, so the client keeps
        // the server's version and the chosen suite, with both ends on their default algorithm
        // lists.
        assertEquals("server_2.1", client.getServerVersion().getSoftVersion());
        assertEquals("diffie-hellman-group14-sha1", client.getCurrentSuite().getKeyExchange());
        assertEquals("aes128-ctr", client.getCurrentSuite().getClientServerEncryption());
    }

    @Test
    void theClientTrustsNoUnknownHostKeyByDefault() throws Exception {
        Socket[] pair = loopback.pair();
        TransportClient client = new TransportClient(pair[0], configuration());
        // The server sends a Diffie-Hellman reply with an arbitrary host key before the client
        // runs its key exchange.
        new TransportServer(pair[1], configuration()).sendMessage(new SshMsgKexDhReply(new byte[] {1, 2, 3}, BigInteger.TEN, new byte[] {4, 5}));
        // The suite is set directly because no KEXINIT round takes place here.
        client.currentSuite = new AlgorithmSuite(kexInit("aes128-ctr", "hmac-sha1", "none"), kexInit("aes128-ctr", "hmac-sha1", "none"));
        // With nothing set to accept host keys, the arbitrary key is refused with this exact
        // message.
        assertEquals("host key not accepted", assertThrows(TransportException.class, client::runKeyExchange).getMessage());
    }

    @Test
    void aTruncatedServiceAcceptIsAnError() {
        // The string length says 12 bytes, but only 3 follow.
        byte[] truncated = {0, 0, 0, 12, 's', 's', 'h'};
        assertThrows(IOException.class, () -> SshMsgServiceAccept.readFrom(new ByteArrayInputStream(truncated)));
        // The same truncation must also fail through the SshReader overload.
        assertThrows(IOException.class, () -> SshMsgServiceAccept.readFrom(new SshReader(new ByteArrayInputStream(truncated))));
    }
}
