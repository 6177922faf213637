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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The requests against a scripted server side on the (plain) transport.
 */
@Timeout(20)
class AuthenticationRequestsTest {

    private final Loopback loopback = new Loopback();
    private TransportClient client;
    private TransportServer server;

    /**
     * onStart registers the reply messages under hidden class names: Class.forName("") throws
     * NoClassDefFoundError there. The tests begin behind that line by filling the class caches it reads.
     */
    @BeforeAll
    static void beginBehindHiddenClassNames() {
        AbstractAuthenticationRequest.messageType51Class = SshMsgUserauthFailure.class;
        AbstractAuthenticationRequest.messageType52Class = SshMsgUserauthSuccess.class;
        AbstractAuthenticationRequest.messageType53Class = SshMsgUserauthBanner.class;
        AbstractKBIRequest.messageType60Class = SshMsgUserauthInfoRequest.class;
        PasswordRequest.messageType60Class = SshMsgUserauthPasswdChangeReq.class;
    }

    @BeforeEach
    void connect() throws IOException {
        Socket[] pair = loopback.pair();
        client = new TransportClient(pair[0], new TransportConfiguration());
        server = new TransportServer(pair[1], new TransportConfiguration());
        server.registerMessage(SshMsgUserauthRequest.TYPE, SshMsgUserauthRequest.class);
        server.registerMessage(SshMsgUserauthInfoResponse.TYPE, SshMsgUserauthInfoResponse.class);
    }

    @AfterEach
    void close() throws IOException {
        loopback.close();
    }

    private Thread start(AbstractAuthenticationRequest request) {
        request.setUser(new User("alice", "pw"));
        request.setServiceName("ssh-connection");
        request.setTransportSession(client);
        Thread thread = new Thread(request);
        thread.start();
        return thread;
    }

    @Test
    void keyboardInteractiveSucceedsAfterBannerAndInfoRequest() throws Exception {
        PasswordKBIRequest request = new PasswordKBIRequest();
        Thread thread = start(request);
        SshMsgUserauthRequest sent = (SshMsgUserauthRequest) server.receiveMessage();
        assertEquals("alice", sent.getUserName());
        assertEquals("ssh-connection", sent.getServiceName());
        server.sendMessage(new SshMsgUserauthBanner("welcome"));
        server.sendMessage(new SshMsgUserauthInfoRequest("", "", new String[0], new boolean[0]));
        assertEquals(0, ((SshMsgUserauthInfoResponse) server.receiveMessage()).getResponses().length);
        server.sendMessage(new SshMsgUserauthSuccess());
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(request.isSuccessful());
        assertEquals("welcome", request.getBanner());
        assertSame(client, request.getTransportSession());
    }

    @Test
    void failureNamesTheMethodsThatCanContinue() throws Exception {
        PasswordKBIRequest request = new PasswordKBIRequest();
        Thread thread = start(request);
        server.receiveMessage();
        server.sendMessage(new SshMsgUserauthFailure(new String[] {"password", "publickey"}, true));
        thread.join(5000);
        RequestFailureException failure = (RequestFailureException) request.getError();
        assertArrayEquals(new String[] {"password", "publickey"}, failure.getMethods());
        assertTrue(failure.isPartialSuccess());
        assertFalse(request.isSuccessful());
    }

    @Test
    void passwordRequest() throws Exception {
        PasswordRequest request = new PasswordRequest();
        start(request).join(5000);
        // PasswordRequest's charset is hidden: the password cannot be encoded, nothing is sent
        assertTrue(request.getError() instanceof UnsupportedEncodingException);
        PasswordExpiredException expired = assertThrows(PasswordExpiredException.class,
                () -> request.assertSuccess(new SshMsgUserauthPasswdChangeReq("choose a new one")));
        assertEquals("choose a new one", expired.getPromt());
        request.assertSuccess(new SshMsgUserauthSuccess());
    }
}
