/*
 * Gives a TransportServer its services. Asking for "ssh-userauth" runs a loop over password
 * requests until one for "ssh-connection" matches an added user; it then sends success and starts
 * a ConnectionServer on the same transport. Users are kept by name in a synchronized map, so
 * addUser can run while authentication looks them up. serveSftp registers a factory that builds an
 * SftpServer over the given folder for each subsystem request.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.file.JavaFileSystem;
import com.elrorio.inet.sftp.SftpServer;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthFailure;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthSuccess;
import com.elrorio.inet.ssh.authentication.requests.PasswordRequest;
import com.elrorio.inet.ssh.connection.ConnectionConfiguration;
import com.elrorio.inet.ssh.connection.ConnectionServer;
import com.elrorio.inet.ssh.connection.channels.SessionServer;
import com.elrorio.inet.ssh.connection.channels.SubSystem;
import com.elrorio.inet.ssh.connection.channels.SubSystemFactory;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.TransportException;
import com.elrorio.inet.ssh.transport.TransportServer;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.util.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The services a TransportServer offers after the key exchange (RFC 4253,
 * 10): "ssh-userauth", password authentication of the added users (RFC
 * 4252, 8), after which "ssh-connection" (ConnectionServer) runs; its
 * sessions serve SFTP (SftpServer) once serveSftp names the folder.
 */
public class ServiceFactory {

    public static final String USERAUTH = "ssh-userauth";
    public static final String CONNECTION = "ssh-connection";

    /**
     * User name to User; adding a second user with the same name replaces the first.
     */
    private final Map users = Collections.synchronizedMap(new HashMap());
    /**
     * One configuration shared by every ConnectionServer and SFTP logger this factory creates.
     */
    private final ConnectionConfiguration configuration = new ConnectionConfiguration();

    public void addUser(User user) {
        users.put(user.getName(), user);
    }

    /** Serves the local folder rootDirectory as the SFTP subsystem of the sessions. */
    public void serveSftp(final String rootDirectory) {
        // Registered on the SessionServer class itself, not on an instance.
        SessionServer.addSubSystem(SftpServer.NAME, new SubSystemFactory() {
            public SubSystem create(SessionServer session) {
                // Each request gets its own SftpServer over a fresh JavaFileSystem rooted at
                // rootDirectory, with "/" as its path, a new HashMap and a new logger.
                return new SftpServer(session, new JavaFileSystem(rootDirectory), "/", new HashMap(), configuration.createLogger());
            }
        });
    }

    /**
     * Only "ssh-userauth" answers true; authenticate starts the connection service itself after a
     * success.
     */
    public boolean isServiceSupported(String name) {
        return USERAUTH.equals(name);
    }

    /**
     * Any name other than "ssh-userauth" starts a ConnectionServer directly.
     */
    public void createService(String name, TransportServer transport) throws IOException {
        if (USERAUTH.equals(name))
            authenticate(transport);
        else
            new ConnectionServer(transport, configuration);
    }

    private void authenticate(TransportServer transport) throws IOException {
        // Registered before the first receive so that type 50 arrives parsed as
        // SshMsgUserauthRequest.
        transport.registerMessage(SshMsgUserauthRequest.TYPE, SshMsgUserauthRequest.class);
        // Each refused request gets a failure and the loop waits for the next; any other message
        // type ends it with a TransportException.
        for (;;) {
            Message message = transport.receiveMessage();
            if (!(message instanceof SshMsgUserauthRequest))
                throw new TransportException("expected SSH_MSG_USERAUTH_REQUEST, got " + message);
            SshMsgUserauthRequest request = (SshMsgUserauthRequest) message;
            // All three must hold: service "ssh-connection", method "password" and a matching
            // password; any other method or service is refused.
            if (CONNECTION.equals(request.getServiceName()) && PasswordRequest.NAME.equals(request.getMethodName()) && checkPassword(request)) {
                transport.sendMessage(new SshMsgUserauthSuccess());
                // The ConnectionServer starts only after success has been sent, and return leaves
                // the loop.
                createService(CONNECTION, transport);
                return;
            }
            // The failure offers only "password", with partial success false.
            transport.sendMessage(new SshMsgUserauthFailure(new String[] {PasswordRequest.NAME}, false));
        }
    }

    /** The method data: boolean FALSE, string password. */
    private boolean checkPassword(SshMsgUserauthRequest request) throws IOException {
        // The data holds what follows the method name in the request.
        ByteArrayInputStream data = new ByteArrayInputStream(request.getMethodData());
        User user = (User) users.get(request.getUserName());
        // The first byte must be 0, the FALSE boolean of a plain login; on empty data read gives
        // -1 and the test fails. Because && short-circuits, the password string is read only once
        // a user with a password is found.
        return data.read() == 0 && user != null && user.getPassword() != null
                && user.getPassword().equals(SshString.readStringFrom(data));
    }
}
