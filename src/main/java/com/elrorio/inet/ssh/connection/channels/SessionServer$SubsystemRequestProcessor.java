package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class SessionServer$SubsystemRequestProcessor implements SessionServer$RequestProcessor {
    public static final String NAME;
    private final SessionServer session;

    protected SessionServer$SubsystemRequestProcessor(SessionServer session) {
        this.session = session;
    }

    public void processRequest(SshMsgChannelRequest channelRequest) throws IOException, ConnectionException {
        Checks.checkArgument(NAME.equals(channelRequest.getRequestType()), WRONG_REQUEST_TYPE_MESSAGE + channelRequest.getRequestType());

        String name = SshString.readStringFrom(new ByteArrayInputStream(channelRequest.getData()));
        this.assertValidName(name);
        session.startSubSystem(name);
    }

    protected void assertValidName(String name) throws ConnectionException {
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String aData) {
        char[] data = aData.toCharArray();
        char[] staticXORKeys = new char[]{'V','z','\u000f','O','#'};
        char rightOperand = 0;
        for (int i = 0; i < data.length; i++)
        {
            rightOperand = staticXORKeys[i % 5];
            data[i] = (char) (data[i] ^ rightOperand);
        }

        return new String(data).intern();
    }
    private static final String WRONG_REQUEST_TYPE_MESSAGE = decode("");
    static {
        NAME = decode("");
    }
}
