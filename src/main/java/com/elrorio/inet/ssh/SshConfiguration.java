/*
 * Holds the transport and connection settings and builds a working ConnectionClient from them. It
 * opens a socket, connects the transport, requests "ssh-userauth", authenticates, and hands the
 * transport to a new ConnectionClient. If any of those steps throws an IOException, the transport
 * is closed before the exception is passed on.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.RequestFailureException;
import com.elrorio.inet.ssh.authentication.requests.AbstractAuthenticationRequest;
import com.elrorio.inet.ssh.authentication.requests.AbstractKBIRequest;
import com.elrorio.inet.ssh.authentication.requests.PasswordKBIRequest;
import com.elrorio.inet.ssh.authentication.requests.PasswordRequest;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.ConnectionConfiguration;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.transport.TransportConfiguration;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.inet.util.User;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

/**
 * Settings of an SSH client, and the client itself: createConnectionClient
 * connects the transport, authenticates the user and starts the connection.
 */
public class SshConfiguration {

    /**
     * Handed to the TransportClient that each createConnectionClient call makes.
     */
    private final TransportConfiguration transportConfiguration = new TransportConfiguration();
    private final ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();

    public TransportConfiguration getTransportConfiguration() {
        return transportConfiguration;
    }

    public ConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    public ConnectionClient createConnectionClient(ConnectionParameters parameters, User user) throws IOException {
        // The socket connects in this line, before the try, so a failure here has no transport to
        // close.
        TransportClient transport = new TransportClient(new Socket(parameters.getHost(), parameters.getPort()), transportConfiguration);
        try {
            transport.connect();
            transport.requestService(ServiceFactory.USERAUTH);
            authenticate(transport, user);
        } catch (IOException e) {
            // A failed connect, service request or login closes the transport here, and the same
            // exception is rethrown unchanged.
            transport.close();
            throw e;
        }
        return new ConnectionClient(transport, connectionConfiguration);
    }

    /** "password", then "keyboard-interactive" when the server names it after a failure. */
    private void authenticate(TransportClient transport, User user) throws IOException {
        // Begins with "password"; the request object is replaced at most once.
        AbstractAuthenticationRequest request = new PasswordRequest();
        for (int attempt = 0; ; attempt++) {
            // User, service and transport are set on every pass because the second pass uses a new
            // request object.
            request.setUser(user);
            request.setServiceName(ServiceFactory.CONNECTION);
            request.setTransportSession(transport);
            request.run();
            if (request.isSuccessful())
                return;
            // The outcome of the request that failed.
            Throwable error = request.getError();
            // Switches only after the first failure, and only if the server's list has the
            // keyboard-interactive name: a failure naming "publickey,keyboard-interactive"
            // switches, one naming only "publickey" throws. An IOException is rethrown as is;
            // anything else, null included, becomes an AuthenticationException carrying its text.
            if (attempt > 0 || !(error instanceof RequestFailureException)
                    || !Arrays.asList(((RequestFailureException) error).getMethods()).contains(AbstractKBIRequest.NAME))
                throw error instanceof IOException ? (IOException) error : new AuthenticationException(String.valueOf(error));
            // The second attempt answers every prompt with the same password.
            request = new PasswordKBIRequest();
        }
    }
}
