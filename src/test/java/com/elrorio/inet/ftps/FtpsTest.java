/*
 * Tests the FTPS and FXPS clients against local peers. A class-level setup makes one EC key pair
 * in a temporary PKCS12 store with keytool, then builds a server TLS context that presents it and
 * a client context that trusts it. session builds an Ftps aimed at a scripted FtpPeer port and
 * sets its control and data TlsConnection fields by reflection, so controlSocket can read the
 * control socket back later. The tests check three things: a plain 220 greeting makes connect fail
 * before any command is sent; startTls upgrades an open socket under streams taken before it; and
 * FXPS fails on the source session first.
 */
package com.elrorio.inet.ftps;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.ftp.FtpBaseImplementation;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpPeer;
import com.elrorio.inet.ftp.FxpListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class FtpsTest {

    @TempDir
    static Path dir;
    /**
     * Path of the generated PKCS12 store, which session also hands to each Ftps as its
     * server-certificate store.
     */
    static String keyStore;
    /**
     * Presents the generated key; the hand-written server in the startTls test uses it to accept
     * the handshake.
     */
    static SSLContext server;
    /**
     * Validates the server against the generated certificate, because its trust managers are built
     * from the same store.
     */
    static SSLContext client;

    /** Makes the peer's key pair and certificate with the JDK's keytool, and its TLS context. */
    @BeforeAll
    static void makeKeyStore() throws Exception {
        keyStore = dir.resolve("peer.p12").toString();
        // Runs the keytool of the JDK that runs the tests, so no PATH lookup is involved. The
        // certificate is for CN=localhost and valid for two days. Error output is merged into
        // standard output so a failure can be read from one stream.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "keytool", "-genkeypair", "-alias", "peer", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore,
                "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        // Fails rather than hangs if keytool takes longer than a minute; exitValue on the next
        // line would throw on a process that is still running.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
        // keytool's merged output becomes the assertion message, so a non-zero exit shows why it
        // failed.
        assertEquals(0, keytool.exitValue(), new String(keytool.getInputStream().readAllBytes()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        server = SSLContext.getInstance("TLS");
        // Server side gets key managers only; the null trust managers and null random source let
        // the JDK defaults apply.
        server.init(keys.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        client = SSLContext.getInstance("TLS");
        // Client side has no key of its own and checks the server against the trust managers built
        // from the generated store.
        client.init(null, trust.getTrustManagers(), null);
    }

    /** An Ftps wired as its constructor wires it, without the licence check; trusting the peer's certificate. */
    static Ftps session(int port) throws Exception {
        // Separate objects for control and data go into FtpBaseImplementation and then, through
        // reflection below, into the Ftps's own fields, so both hold the same connection objects.
        TlsConnection control = new TlsConnection();
        TlsConnection data = new TlsConnection();
        Ftps ftps = FtpPeer.wire(Ftps.class, new FtpBaseImplementation(control, data), port);
        // The Ftps keeps its own private control and data fields; setting them to the same objects
        // lets controlSocket see the connection the implementation actually used.
        for (String name : new String[] {"control", "data"}) {
            Field field = Ftps.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(ftps, name.equals("control") ? control : data);
        }
        // Gives the Ftps the generated store for checking the peer's certificate; the third
        // argument is left null.
        ftps.setServerCertificates(keyStore, "secret", null);
        return ftps;
    }

    /**
     * Reads the private control field to reach the socket, so a test can tell whether it was ever
     * upgraded to SSLSocket.
     */
    private static Socket controlSocket(Ftps ftps) throws Exception {
        Field field = Ftps.class.getDeclaredField("control");
        field.setAccessible(true);
        return ((TlsConnection) field.get(ftps)).getSocket();
    }

    @Test
    @Timeout(10)
    void explicitTlsStopsAtTheGreetingBeforeAuth() throws Exception {
        // The peer only sends a plain 220 greeting. connect fails with that line, without CRLF, as
        // the message, the socket stays plain, and the peer receives nothing.
        try (FtpPeer peer = new FtpPeer("220 plain ready\r\n")) {
            Ftps ftps = session(peer.port());
            FtpException e = assertThrows(FtpException.class, ftps::connect);
            assertEquals("220 plain ready", e.getMessage());
            assertFalse(controlSocket(ftps) instanceof SSLSocket);
            assertEquals("", peer.received());
        }
    }

    @Test
    @Timeout(10)
    void startTlsUpgradesAnOpenConnectionUnderItsReaders() throws Exception {
        // Ephemeral loopback port with a backlog of 1, since the test needs one client connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Plays the server on another thread. It answers 234 in plain text, then layers TLS
            // over the same accepted socket in server mode and returns the first line read through
            // it. On failure it returns the exception text, so the cause shows in the assertion
            // below.
            CompletableFuture<String> got = CompletableFuture.supplyAsync(() -> {
                try (Socket plain = listener.accept()) {
                    plain.getOutputStream().write("234 go ahead\r\n".getBytes());
                    // autoClose is false, so only the try-with-resources on plain closes the
                    // underlying socket.
                    SSLSocket tls = (SSLSocket) server.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                    tls.setUseClientMode(false);
                    return new BufferedReader(new InputStreamReader(tls.getInputStream())).readLine();
                } catch (Exception e) {
                    return e.toString();
                }
            });
            TlsConnection control = new TlsConnection();
            control.setSSLContext(client);
            // Connects in plain text first; the client context is set beforehand so that startTls
            // has a context to use.
            control.openOutgoing(InetAddress.getLoopbackAddress().getHostAddress(), listener.getLocalPort(), 5000, -1);
            // Reader and writer are taken before the upgrade, so the test shows that a stream
            // obtained earlier still reaches the peer, now through TLS, after startTls.
            BufferedReader reader = new BufferedReader(new InputStreamReader(control.getInputStream()));
            OutputStream writer = control.getOutputStream();
            assertEquals("234 go ahead", reader.readLine());
            // Called only after the 234 line is read, because the server thread starts its
            // handshake after sending that reply.
            control.startTls();
            assertInstanceOf(SSLSocket.class, control.getSocket());
            writer.write("USER me\r\n".getBytes());
            writer.flush();
            // The server's first line over TLS is the USER command, which shows the handshake
            // finished and the earlier stream was carried over.
            assertEquals("USER me", got.get(5, TimeUnit.SECONDS));
            control.close();
        }
    }

    @Test
    @Timeout(10)
    void fxpsTransferConnectsTheSourceSessionFirst() throws Exception {
        // Both peers only greet. The source's greeting appears in the exception, which shows the
        // source session is connected first.
        try (FtpPeer source = new FtpPeer("220 source\r\n"); FtpPeer target = new FtpPeer("220 target\r\n")) {
            Fxps fxps = new Fxps();
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            // A dynamic proxy records the name of each FxpListener callback, whatever methods the
            // interface declares.
            fxps.addFxpListener((FxpListener) java.lang.reflect.Proxy.newProxyInstance(FxpListener.class.getClassLoader(),
                    new Class[] {FxpListener.class}, (proxy, method, args) -> events.add(method.getName())));
            FtpException e = assertThrows(FtpException.class,
                    () -> fxps.transfer(session(source.port()), session(target.port()), "a.txt"));
            assertEquals("220 source", e.getMessage());
            // No listener callback fires when the source fails at its greeting.
            assertEquals(List.of(), events);
        }
    }
}
