/*
 * Drives an authentication exchange in which the server may send any number of info requests
 * before its verdict. execute sends the message from getInitialRequestMessage and then loops over
 * the replies. Each info request, registered as message 60 in onStart, goes to the subclass's
 * processServerRequest, and the returned message is sent back. Any other reply goes to
 * assertSuccess, which ends the exchange. Banners are absorbed earlier by the base class's
 * receiveResponse.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthInfoRequest;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthRequest;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.types.SshString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base for authentication requests that answer info requests from the server.
 */
public abstract class AbstractKBIRequest
        extends AbstractAuthenticationRequest {


    /**
     * Method name written into the initial request, assigned in the static initializer.
     */
    public static final String NAME;

    /**
     * Charset name assigned in the static initializer and visible to subclasses.
     */
    protected static final String CHARSET_NAME;

    static Class messageType60Class;
    /**
     * Index 0 prefixes the error thrown by assertIsInfoRequest; index 1 names the class registered
     * for message 60.
     */
    private static String[] constants;

    protected AbstractKBIRequest() {
    }

    protected AbstractKBIRequest(AbstractKBIRequest request) {
        super(request);
    }


    protected void onStart() {
        super.onStart();

        // Runs after the base registrations, so the session can parse number 60 as this exchange's
        // info request. The class is loaded once and then cached in the static field.
        session.registerMessage(60, !guardFlag && messageType60Class == null ? (
                messageType60Class = classForName2(constants[1])) :
                messageType60Class);
    }

    protected void execute()
            throws Exception {

        Message initMessage = getInitialRequestMessage();
        session.sendMessage(initMessage);

        // An info request gets a reply and continues the loop, which only re-checks cancellation.
        // Any other message is judged by assertSuccess and ends execute by return or exception. If
        // cancellation is seen right after a reply is sent, execute returns without judging a
        // final message.
        do {
            Message messageInfoRequest = receiveResponse();

            if (messageInfoRequest instanceof SshMsgUserauthInfoRequest) {
                session.sendMessage(processServerRequest((SshMsgUserauthInfoRequest) messageInfoRequest));
                if (!guardFlag) {
                    continue;
                }
            }

            assertSuccess(messageInfoRequest);
            return;
        } while (!isCanceled());
    }

    /**
     * Builds the reply to one info request; its result is sent as-is by execute.
     */
    protected abstract Message processServerRequest(SshMsgUserauthInfoRequest request) throws IOException, AuthenticationException;

    protected Message getInitialRequestMessage()
            throws IOException {

        // The payload after the method name holds two SSH strings written by
        // SshString.writeStringTo. user must be non-null here, which isValid checks.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        SshString.writeStringTo("", outputStream);
        SshString.writeStringTo("", outputStream);

        return new SshMsgUserauthRequest(
                user.getName(),
                serviceName,
                NAME,
                outputStream.toByteArray());
    }

    /**
     * Lets subclasses insist on an info request at a given step; any other message raises an
     * AuthenticationException with constants[0] before its text.
     */
    protected void assertIsInfoRequest(Message message)
            throws AuthenticationException {
        if (!(message instanceof SshMsgUserauthInfoRequest)) {
            throw new AuthenticationException(constants[0] + message);
        }
    }

    /**
     * Same wrapping of ClassNotFoundException as classForName in the base class.
     */
    static Class classForName2(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    // Decodes the string constants.
    static
    {
        // Uses the same scheme as the base class, but with keys 69, 80, 49, 61 and 116 chosen by
        // index modulo 5. NAME and CHARSET_NAME are final, so each must be assigned here exactly
        // once.
        String[] values = new String[2];

        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 116;
            }
            chars[index] = ((char)(chars[index] ^ key));
        }
        NAME = new String(chars).intern();

        chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 116;
            }
            chars[index] = ((char)(chars[index] ^ key));
        }
        CHARSET_NAME = new String(chars).intern();

        chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 116;
            }
            chars[index] = ((char)(chars[index] ^ key));
        }
        values[0] = new String(chars).intern();

        chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 116;
            }
            chars[index] = ((char)(chars[index] ^ key));
        }
        values[1] = new String(chars).intern();
        constants = values;
    }
}
