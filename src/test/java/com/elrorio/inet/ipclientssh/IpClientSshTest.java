/*
 * Tests IpClientSsh in two ways: through its real constructor, and through ImapSsh and SmtpSsh
 * connect, all expected to fail with a RuntimeException at the root; and through Objenesis-built
 * instances whose private fields are written by the set helper. One test lets connect run against
 * a bare loopback TransportServer and checks that the SSH version exchange happened before the
 * client failed. Another supplies an SshConfiguration that builds its connection client on one end
 * of a socket pair, and checks that the failed channel open closes that socket.
 */
package com.elrorio.inet.ipclientssh;

import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.imapssh.ImapSsh;
import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclient.IpClientException;
import com.elrorio.inet.smtp.SmtpException;
import com.elrorio.inet.smtpssh.SmtpSsh;
import com.elrorio.inet.ssh.Loopback;
import com.elrorio.inet.ssh.SshConfiguration;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.ConnectionConfiguration;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.transport.TransportConfiguration;
import com.elrorio.inet.ssh.transport.TransportServer;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.inet.util.User;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.objenesis.ObjenesisStd;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(20)
class IpClientSshTest {

    /**
     * Writes a field that may be private. The declaring class is passed in because fields of both
     * IpClient and IpClientSsh are set on one object, and getDeclaredField only finds a class's
     * own fields.
     */
    private static void set(Class type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    void theLicenceCheckStopsTheTunnels() {
        SshParameters parameters = new SshParameters(new ConnectionParameters("localhost", 22), new User("u", "p"));
        // The default host-key verifier rejects a made-up key for localhost.
        assertFalse(parameters.getHostKeyVerifier().verify("localhost", new byte[] {1, 2, 3}));
        assertThrows(RuntimeException.class, () -> new IpClientSsh(parameters, "localhost", 143));
        // ImapSsh and SmtpSsh construct without error, but their connect wraps the
        // RuntimeException in their own exception types.
        assertTrue(assertThrows(ImapException.class, new ImapSsh(parameters, "localhost", "u", "p")::connect).getCause() instanceof RuntimeException);
        assertTrue(assertThrows(SmtpException.class, new SmtpSsh(parameters, "localhost")::connect).getCause() instanceof RuntimeException);
    }

    /** Behind the licence check: the tunnel's SSH client exchanges versions and KEXINITs with a TransportServer that has no host key. */
    @Test
    void connectRunsTheSshClientBehindTheLicenceCheck() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Objenesis skips the constructor, so the fields it would set are filled in with set
            // below.
            IpClientSsh client = new ObjenesisStd().newInstance(IpClientSsh.class);
            set(IpClient.class, client, "listeners", new Vector());
            set(IpClientSsh.class, client, "m_oParams", new SshParameters(
                    new ConnectionParameters("127.0.0.1", listener.getLocalPort()), new User("u", "p")));
            SshConfiguration configuration = new SshConfiguration();
            // The client and the server below are both given protocol version 2.0.
            configuration.getTransportConfiguration().setProtocolVersion("2.0");
            set(IpClientSsh.class, client, "m_oConfig", configuration);
            Exception[] error = new Exception[1];
            // connect blocks on the SSH exchange, so it runs on its own thread while the test
            // accepts and serves the connection; any exception is kept in error for the assertion.
            Thread connecting = new Thread(() -> {
                try {
                    client.connect();
                } catch (Exception e) {
                    error[0] = e;
                }
            });
            connecting.start();
            try (Socket accepted = listener.accept()) {
                TransportConfiguration server = new TransportConfiguration();
                server.setProtocolVersion("2.0");
                TransportServer transport = new TransportServer(accepted, server);
                transport.start();
                // Waits up to ten seconds for connect to fail; join returns as soon as the thread
                // ends.
                connecting.join(10000);
                assertTrue(error[0] instanceof IpClientException);
                // The client's version string as received is exactly SSH-2.0- with nothing after
                // the last dash.
                assertEquals("SSH-2.0-", transport.getClientVersion().toString());
            }
        }
    }

    /** Opening the forwarded channel fails (TcpChannel's charset is hidden): the SSH client made for it is closed. */
    @Test
    void aFailedChannelClosesTheSshClient() throws Exception {
        try (Loopback loopback = new Loopback()) {
            // pair[0] is handed to the TransportClient below, so whether it is closed shows
            // whether the SSH client was closed.
            Socket[] pair = loopback.pair();
            IpClientSsh client = new ObjenesisStd().newInstance(IpClientSsh.class);
            set(IpClient.class, client, "listeners", new Vector());
            set(IpClient.class, client, "hostname", "localhost");
            set(IpClient.class, client, "port", 143);
            set(IpClientSsh.class, client, "m_oParams", new SshParameters(new ConnectionParameters("localhost", 22), new User("u", "p")));
            set(IpClientSsh.class, client, "m_oConfig", new SshConfiguration() {
                // Overridden so that no connection is made from the parameters; the
                // ConnectionClient runs over the loopback socket instead.
                public ConnectionClient createConnectionClient(ConnectionParameters parameters, User user) throws java.io.IOException {
                    return new ConnectionClient(new TransportClient(pair[0], getTransportConfiguration()), new ConnectionConfiguration());
                }
            });
            assertThrows(IpClientException.class, client::connect);
            // The socket under the SSH client is closed after connect fails.
            assertTrue(pair[0].isClosed());
        }
    }
}
