/*
 * Answers keyboard-interactive prompts with no user input: each info request gets the user's
 * password once per prompt, encoded with the inherited CHARSET_NAME.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthInfoRequest;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthInfoResponse;
import com.elrorio.inet.ssh.transport.Message;

import java.io.IOException;

/**
 * Keyboard-interactive authentication that answers every prompt with the user's password.
 */
public class PasswordKBIRequest extends AbstractKBIRequest {

    public PasswordKBIRequest() {
    }

    public PasswordKBIRequest(PasswordKBIRequest request) {
        super(request);
    }

    /**
     * Copies through the copy constructor, which passes this request to the superclass.
     */
    public Object clone() {
        return new PasswordKBIRequest(this);
    }

    protected Message processServerRequest(SshMsgUserauthInfoRequest request) throws IOException {
        // One answer per prompt: two prompts give the same password bytes twice, and zero prompts
        // send an empty response.
        byte[][] responses = new byte[request.getPrompts().length][];
        for (int i = 0; i < responses.length; i++)
            responses[i] = user.getPassword().getBytes(CHARSET_NAME);
        return new SshMsgUserauthInfoResponse(responses);
    }
}
