/*
 * Plays the server side of SSH user authentication on the test thread, while a PasswordKBIRequest
 * or PasswordRequest runs execute() on its own thread over a plain TransportClient and
 * TransportServer pair made by Loopback. connect() registers the message classes each end decodes,
 * and start() prepares the request and runs it. Each test then reads the request, sends scripted
 * replies and checks what the request thread left in a one-element error array.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.Loopback;
import com.elrorio.inet.ssh.authentication.RequestFailureException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthBanner;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthFailure;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthInfoRequest;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthInfoResponse;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthPasswdChangeReq;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthSuccess;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.transport.TransportConfiguration;
import com.elrorio.inet.ssh.transport.TransportServer;
import com.elrorio.inet.util.User;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The requests against a scripted server side on the (plain) transport.
 */
@Timeout(20)
class AuthenticationRequestsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Loopback, whose sockets
     * close() shuts afterwards.
     */
    private final Loopback loopback = new Loopback();
    private TransportClient client;
    private TransportServer server;

    @BeforeEach
    void connect() throws IOException {
        Socket[] pair = loopback.pair();
        client = new TransportClient(pair[0], new TransportConfiguration());
        server = new TransportServer(pair[1], new TransportConfiguration());
        // The server end decodes requests and info responses; the client end decodes the four
        // replies it may receive.
        server.registerMessage(SshMsgUserauthRequest.TYPE, SshMsgUserauthRequest.class);
        server.registerMessage(SshMsgUserauthInfoResponse.TYPE, SshMsgUserauthInfoResponse.class);
        client.registerMessage(SshMsgUserauthFailure.TYPE, SshMsgUserauthFailure.class);
        client.registerMessage(SshMsgUserauthSuccess.TYPE, SshMsgUserauthSuccess.class);
        client.registerMessage(SshMsgUserauthBanner.TYPE, SshMsgUserauthBanner.class);
        client.registerMessage(SshMsgUserauthInfoRequest.TYPE, SshMsgUserauthInfoRequest.class);
    }

    @AfterEach
    void close() throws IOException {
        loopback.close();
    }

    /**
     * run() stops in onStart, which registers the replies under hidden class names
     * (AbstractAuthenticationRequest.java:107, Class.forName("") throws NoClassDefFoundError):
     * the requests begin behind it, with execute(), on a transport that knows the replies.
     */
    private Thread start(AbstractAuthenticationRequest request, Executable execute, Throwable[] error) {
        request.setUser(new User("alice", "pw"));
        request.setServiceName("ssh-connection");
        request.setTransportSession(client);
        // The banner starts empty; the first test checks that the server's banner message replaces
        // it.
        request.banner = "";
        // execute() blocks while it waits for replies, so it runs apart from the thread that plays
        // the server.
        Thread thread = new Thread(() -> {
            try {
                execute.execute();
            } catch (Throwable e) {
                // Any throwable, errors included, is kept for the test to inspect after join.
                error[0] = e;
            }
        });
        thread.start();
        return thread;
    }

    @Test
    void keyboardInteractiveSucceedsAfterBannerAndInfoRequest() throws Exception {
        PasswordKBIRequest request = new PasswordKBIRequest();
        Throwable[] error = new Throwable[1];
        Thread thread = start(request, request::execute, error);
        // The first message the server sees is the authentication request, with the user and
        // service set in start().
        SshMsgUserauthRequest sent = (SshMsgUserauthRequest) server.receiveMessage();
        assertEquals("alice", sent.getUserName());
        assertEquals("ssh-connection", sent.getServiceName());
        server.sendMessage(new SshMsgUserauthBanner("welcome"));
        // An info request with no prompts; the answer checked next must carry no responses.
        server.sendMessage(new SshMsgUserauthInfoRequest("", "", new String[0], new boolean[0]));
        assertEquals(0, ((SshMsgUserauthInfoResponse) server.receiveMessage()).getResponses().length);
        server.sendMessage(new SshMsgUserauthSuccess());
        // join waits at most five seconds; isAlive then shows whether the request really finished
        // after the success message.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(error[0]);
        assertEquals("welcome", request.getBanner());
        // The request still holds the transport it was given.
        assertSame(client, request.getTransportSession());
    }

    @Test
    void failureNamesTheMethodsThatCanContinue() throws Exception {
        PasswordKBIRequest request = new PasswordKBIRequest();
        Throwable[] error = new Throwable[1];
        Thread thread = start(request, request::execute, error);
        server.receiveMessage();
        // Two method names and partial success set to true must reach the RequestFailureException
        // unchanged.
        server.sendMessage(new SshMsgUserauthFailure(new String[] {"password", "publickey"}, true));
        thread.join(5000);
        RequestFailureException failure = (RequestFailureException) error[0];
        assertArrayEquals(new String[] {"password", "publickey"}, failure.getMethods());
        assertTrue(failure.isPartialSuccess());
    }

    @Test
    void passwordRequest() throws Exception {
        PasswordRequest request = new PasswordRequest();
        Throwable[] error = new Throwable[1];
        // The request thread ends on its own error here, so joining it straight away is enough.
        start(request, request::execute, error).join(5000);
        // PasswordRequest's charset is hidden: the password cannot be encoded, nothing is sent
        assertTrue(error[0] instanceof UnsupportedEncodingException);
        // assertSuccess turns a password change request into a PasswordExpiredException that
        // carries the server's prompt.
        PasswordExpiredException expired = assertThrows(PasswordExpiredException.class,
                () -> request.assertSuccess(new SshMsgUserauthPasswdChangeReq("choose a new one")));
        assertEquals("choose a new one", expired.getPromt());
        // A success message passes without throwing.
        request.assertSuccess(new SshMsgUserauthSuccess());
    }
}
