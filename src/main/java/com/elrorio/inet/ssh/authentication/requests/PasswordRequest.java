/*
 * Sends one password authentication request and judges the first non-banner reply. execute builds
 * the request from the user's name and password, the service name and NAME, then hands the reply
 * to assertSuccess. That method extends the base rule with the password-change request that
 * onStart registers as message 60. A change request ends the attempt with PasswordExpiredException
 * holding the server's prompt.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthPasswdChangeReq;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Password authentication request.
 */
public class PasswordRequest
        extends AbstractAuthenticationRequest {
    /** Name of authentication method */
    public static final String NAME;
    /**
     * Charset used to turn the password into bytes.
     */
    private static final String charsetName;
    static Class messageType60Class;
    /**
     * Name of the class registered for message 60.
     */
    private static String messageClassName;


    public PasswordRequest() {
    }

    public PasswordRequest(PasswordRequest request) {
        super(request);
    }


    /**
     * Returns a fresh request with the same user, service and session but none of this run's
     * outcome.
     */
    public Object clone() {
        return new PasswordRequest(this);
    }


    protected void onStart() {
        super.onStart();
        session.registerMessage(60, !guardFlag && messageType60Class == null ? (
                        messageType60Class = classForName3(messageClassName)) :
                        messageType60Class);
    }

    protected void execute()
            throws Exception {
        Message message = buildPasswordMessage();
        session.sendMessage(message);

        Message response = receiveResponse();
        assertSuccess(response);
    }

    protected void assertSuccess(Message message)
            throws AuthenticationException {
        // With guardFlag false, anything but a change request follows the base rule. A change
        // request becomes PasswordExpiredException with its prompt, so callers can tell an expired
        // password from a plain failure.
        if (!guardFlag && !(message instanceof SshMsgUserauthPasswdChangeReq)) {
            super.assertSuccess(message);
            return;
        }
        String promt = ((SshMsgUserauthPasswdChangeReq) message).getPromt();
        throw new PasswordExpiredException(promt);
    }

    private Message buildPasswordMessage()
            throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // In the SSH password method, a FALSE flag marks a plain login rather than a password
        // change; the password follows as an SSH string.
        SshBoolean.FALSE.writeTo(outputStream);
        // An unknown charset name makes getBytes throw UnsupportedEncodingException, an
        // IOException that propagates out of execute.
        SshString.writeByteArrayTo(user.getPassword().getBytes(charsetName), outputStream);

        return new SshMsgUserauthRequest(
                user.getName(),
                serviceName,
                NAME,
                outputStream.toByteArray());
    }


    static Class classForName3(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    // Decodes the string constants.
    static
    {
        // Keys 81, 125, 49, 96 and 5 cycle by index modulo 5. Each of the three static strings is
        // assigned exactly once here, before any instance can use them.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 5;
            }
            chars[index] = ((char)(chars[index] ^ key));
        }
        messageClassName = new String(chars).intern();

        chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 5;
            }
            chars[index] = ((char)(chars[index] ^ key));
        }
        charsetName = new String(chars).intern();

        chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 5;
            }
            chars[index] = ((char)(chars[index] ^ key));
        }
        NAME = new String(chars).intern();
    }
}
