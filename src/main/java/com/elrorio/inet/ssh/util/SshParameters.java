/*
 * Holds the server connection parameters, the user and the host key verifier for an SSH tunnel,
 * and checks that none of them is null.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.transport.HostKeyVerifier;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.inet.util.User;
import com.elrorio.util.Checks;

/**
 * Where an SSH tunnel goes and as whom: the SSH server, the user and the host key check.
 */
public class SshParameters {

    private final ConnectionParameters connectionParameters;
    private final User user;
    private final HostKeyVerifier hostKeyVerifier;

    public SshParameters(ConnectionParameters connectionParameters, User user, HostKeyVerifier hostKeyVerifier) {
        Checks.checkNotNull(connectionParameters);
        Checks.checkNotNull(user);
        Checks.checkNotNull(hostKeyVerifier);
        this.connectionParameters = connectionParameters;
        this.user = user;
        this.hostKeyVerifier = hostKeyVerifier;
    }

    public SshParameters(ConnectionParameters connectionParameters, User user) {
        // Each instance made this way gets its own empty SshHostKeys, so every host key is
        // rejected until fingerprints are added through the verifier's getKeys().
        this(connectionParameters, user, new HostKeyFingerprintVerifier(new SshHostKeys()));
    }

    public SshParameters(SshParameters source) {
        // The copy gets a new User built from the source's user. It shares the connection
        // parameters and the verifier, so fingerprints added to one are seen by both.
        this(source.connectionParameters, new User(source.user), source.hostKeyVerifier);
    }

    public ConnectionParameters getConnectionParameters() {
        return connectionParameters;
    }

    public User getUser() {
        return user;
    }

    public HostKeyVerifier getHostKeyVerifier() {
        return hostKeyVerifier;
    }
}
