package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.Dispatcher;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.transport.Message;

/**
 * Hands the requests of a session channel to the session; the channel handles its other messages.
 */
public class SessionServer$SessionDispatcher extends Dispatcher {

    private final SessionServer session;

    public SessionServer$SessionDispatcher(SessionServer session) {
        super(session.getConnection());
        this.session = session;
    }

    public boolean dispatch(Message message) {
        if (!(message instanceof SshMsgChannelRequest))
            return false;
        session.processRequest((SshMsgChannelRequest) message);
        return true;
    }
}
