/*
 * Wraps a received SSH_MSG_USERAUTH_FAILURE as an AuthenticationException, keeping its method list
 * and partial-success flag. This lets a caller choose the next method, as SshConfiguration does
 * for keyboard-interactive.
 */
package com.elrorio.inet.ssh.authentication;

import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthFailure;

/**
 * The server refused a request (SSH_MSG_USERAUTH_FAILURE); it names the
 * methods that can continue.
 */
public class RequestFailureException extends AuthenticationException {

    private final String[] methods;
    private final boolean partialSuccess;

    public RequestFailureException(SshMsgUserauthFailure message) {
        // The message's toString becomes the exception text, such as "SSH_MSG_USERAUTH_FAILURE
        // password".
        super(message.toString());
        methods = message.getMethods();
        partialSuccess = message.isPartialSuccess();
    }

    public String[] getMethods() {
        return methods;
    }

    public boolean isPartialSuccess() {
        return partialSuccess;
    }
}
