/*
 * Runs an SSH connection client against the library's server-side ServiceFactory over a Loopback
 * socket pair. connect() authenticates by password, first with a wrong one and then the right one,
 * while the userauth service runs on its own thread, and then wraps the authenticated transport in
 * a ConnectionClient. One test opens a session to the Echo subsystem and sends a large random
 * buffer through it; the other checks how remote connection and remote port requests fail.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.Loopback;
import com.elrorio.inet.ssh.ServiceFactory;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthFailure;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthSuccess;
import com.elrorio.inet.ssh.authentication.requests.PasswordRequest;
import com.elrorio.inet.ssh.connection.channels.SessionClient;
import com.elrorio.inet.ssh.connection.channels.SessionServer;
import com.elrorio.inet.ssh.connection.channels.SubSystem;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.transport.TransportConfiguration;
import com.elrorio.inet.ssh.transport.TransportServer;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.inet.util.User;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ConnectionClient against the server side (ServiceFactory: ssh-userauth, then
 * ssh-connection) over a loopback transport that skips the key exchange,
 * which stops at DSSKeyFormat.
 */
@Timeout(30)
class ConnectionTest {

    private final Loopback loopback = new Loopback();

    @AfterEach
    void close() throws IOException {
        loopback.close();
    }

    /** A subsystem that writes back what it reads, then sends EOF. */
    static class Echo implements SubSystem, Runnable {
        /**
         * The server-side session whose streams the echo loop reads and writes.
         */
        private final SessionServer session;
        /**
         * run() sets this on the echo thread while isClosed() may be called from another thread,
         * hence volatile.
         */
        private volatile boolean closed;

        Echo(SessionServer session) {
            this.session = session;
            // The loop starts as soon as the session creates the subsystem, so the factory call
            // alone sets it running.
            new Thread(this).start();
        }

        public void run() {
            try (InputStream in = session.getInputStream(); OutputStream out = session.getOutputStream()) {
                // transferTo returns only at end of input, so the echo lasts until the client
                // closes its output.
                in.transferTo(out);
            } catch (IOException e) {
            }
            // Set also when the copy ends on an IOException.
            closed = true;
        }

        public String getName() {
            return "echo";
        }

        public void close() {
            session.close();
        }

        public boolean isClosed() {
            return closed;
        }
    }

    /**
     * Password method data: a false boolean byte, meaning no new password, followed by the
     * password as an SSH string.
     */
    private static SshMsgUserauthRequest password(String password) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0);
        SshString.writeStringTo(password, data);
        return new SshMsgUserauthRequest("alice", ServiceFactory.CONNECTION, PasswordRequest.NAME, data.toByteArray());
    }

    private ConnectionClient connect() throws Exception {
        Socket[] pair = loopback.pair();
        TransportClient client = new TransportClient(pair[0], new TransportConfiguration());
        TransportServer server = new TransportServer(pair[1], new TransportConfiguration());
        ServiceFactory services = new ServiceFactory();
        services.addUser(new User("alice", "secret"));
        assertFalse(services.isServiceSupported(ServiceFactory.CONNECTION)); // it starts only after authentication
        // createService blocks while it serves authentication, so it runs on its own thread; its
        // IOException is dropped and shows only as a failed exchange on the client side.
        Thread service = new Thread(() -> {
            try {
                services.createService(ServiceFactory.USERAUTH, server);
            } catch (IOException e) {
            }
        });
        service.start();
        // The client end must know the failure and success types to decode the server's answers.
        client.registerMessage(SshMsgUserauthFailure.TYPE, SshMsgUserauthFailure.class);
        client.registerMessage(SshMsgUserauthSuccess.TYPE, SshMsgUserauthSuccess.class);
        client.sendMessage(password("wrong"));
        // the methods that can go on, as their name-list: the password method's name
        assertEquals(PasswordRequest.NAME, String.join(",", ((SshMsgUserauthFailure) client.receiveMessage()).getMethods()));
        client.sendMessage(password("secret"));
        assertTrue(client.receiveMessage() instanceof SshMsgUserauthSuccess);
        // Waits up to five seconds for the userauth service to return after the success.
        service.join(5000);
        return new ConnectionClient(client, new ConnectionConfiguration());
    }

    @Test
    void sessionWithSubsystemCarriesDataBothWays() throws Exception {
        // addSubSystem is static, so the echo factory stays registered for any later session in
        // the same JVM.
        SessionServer.addSubSystem("echo", Echo::new);
        ConnectionClient connection = connect();
        SessionClient session = connection.openSession(65535, 32768);
        // A name with no registered subsystem is refused with ConnectionException, and the session
        // stays usable for the next request.
        assertThrows(ConnectionException.class, () -> session.startSubSystem("none such"));
        session.startSubSystem("echo");
        // A zero-length read returns 0 at once rather than waiting for data.
        assertEquals(0, session.getInputStream().read(new byte[1], 0, 0));

        // 300000 bytes is several times the 65535 given at openSession; Random(1) makes the bytes
        // the same on every run.
        byte[] data = new byte[300000];
        new Random(1).nextBytes(data);
        // Writing runs on its own thread so that it goes on while this thread reads the echoed
        // bytes back.
        Thread writer = new Thread(() -> {
            // Closing the output sends the end that stops the echo loop, which in turn lets
            // readAllBytes on this side finish.
            try (OutputStream out = session.getOutputStream()) {
                out.write(data);
            } catch (IOException e) {
            }
        });
        writer.start();
        assertArrayEquals(data, session.getInputStream().readAllBytes());
        writer.join(5000);

        session.close();
        assertTrue(session.isClosed());
        connection.close();
    }

    @Test
    void remoteConnectionAndRemotePort() throws Exception {
        ConnectionClient connection = connect();
        // TcpChannel's charset is hidden: the direct-tcpip open data cannot be written, nothing is sent
        assertThrows(UnsupportedEncodingException.class,
                () -> connection.openRemoteConnection(65535, 32768, new ConnectionParameters("127.0.0.1", 25)));
        // the server side forwards no ports: its tcpip-forward reply is a failure
        assertThrows(ConnectionException.class, () -> connection.openRemotePort(InetAddress.getLoopbackAddress(), 0));
        connection.close();
    }
}
