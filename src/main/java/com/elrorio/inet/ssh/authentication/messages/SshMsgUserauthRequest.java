/*
 * Represents a client's authentication request: three SSH strings for user, service and method,
 * then method-specific bytes that stay undecoded. readFrom takes everything left in the stream as
 * those bytes, and writeTo writes them back raw. A method's own reader, such as the password check
 * in ServiceFactory, parses them later.
 */
package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_USERAUTH_REQUEST: user, service, method and the method's fields (RFC 4252, 5).
 */
public class SshMsgUserauthRequest extends Message {

    public static final int TYPE = 50;

    public static SshMsgUserauthRequest readFrom(InputStream in) throws IOException {
        String user = SshString.readStringFrom(in);
        String service = SshString.readStringFrom(in);
        String method = SshString.readStringFrom(in);
        // readAllBytes takes the rest of the stream, so the stream must hold just this message's
        // body; for a password login that is the FALSE byte and the password string.
        return new SshMsgUserauthRequest(user, service, method, in.readAllBytes());
    }

    private final String userName;
    private final String serviceName;
    private final String methodName;
    /**
     * Raw method fields, whose layout depends on methodName.
     */
    private final byte[] methodData;

    public SshMsgUserauthRequest(String userName, String serviceName, String methodName, byte[] methodData) {
        super(TYPE);
        this.userName = userName;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.methodData = methodData;
    }

    public String getUserName() {
        return userName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public byte[] getMethodData() {
        return methodData;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(userName, out);
        SshString.writeStringTo(serviceName, out);
        SshString.writeStringTo(methodName, out);
        // Written with no length prefix; readFrom finds their end at the end of the stream.
        out.write(methodData);
    }

    public String toString() {
        return "SSH_MSG_USERAUTH_REQUEST " + userName + " " + serviceName + " " + methodName;
    }
}
