/*
 * Routes each message of a connection by its class. Channel opens go to the handler registered for
 * their channel type, and open confirmations and failures go to the connection's pending open.
 * Other channel messages go to their channel, global requests are refused, and global replies go
 * to the waiting global request. dispatch returns false for any other class so the caller can
 * handle it; Channel.handle uses this to let a dispatcher take some channel messages before its
 * own handling.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.connection.messages.ChannelMessage;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenFailure;
import com.elrorio.inet.ssh.connection.messages.SshMsgGlobalRequest;
import com.elrorio.inet.ssh.connection.messages.SshMsgRequestFailure;
import com.elrorio.inet.ssh.connection.messages.SshMsgRequestSuccess;
import com.elrorio.inet.ssh.transport.Message;

import java.io.IOException;

/**
 * Hands the messages of a connection on: channel opens to the handler of
 * their type, replies to the waiting requests, channel messages to their channel.
 */
public class Dispatcher {

    /**
     * The connection whose handlers are looked up and through which every reply is sent.
     */
    protected final Connection connection;

    public Dispatcher(Connection connection) {
        this.connection = connection;
    }

    /** Returns whether the message was handled. */
    public boolean dispatch(Message message) throws IOException {
        if (message instanceof SshMsgChannelOpen) {
            SshMsgChannelOpen open = (SshMsgChannelOpen) message;
            ChannelRequestHandler handler = connection.getChannelHandler(open.getChannelType());
            // An unregistered type is refused with reason 3 (unknown channel type) naming the
            // type; e.g. an open of type "x11" with no handler yields a failure whose text is
            // "unknown channel type x11".
            Message reply = handler == null
                    ? new SshMsgChannelOpenFailure(open.getSenderChannel(), 3, "unknown channel type " + open.getChannelType(), "")
                    : handler.handle(open, connection);
            // A handler that returns null has answered itself, so nothing more is sent.
            if (reply != null)
                connection.sendMessage(reply);
        } else if (message instanceof SshMsgChannelOpenConfirmation || message instanceof SshMsgChannelOpenFailure) {
            // Confirmation and failure are ChannelMessages too, so this test must come before the
            // general ChannelMessage branch; otherwise they would reach deliver instead of the
            // pending open.
            connection.onOpenReply((ChannelMessage) message);
        } else if (message instanceof ChannelMessage) {
            connection.deliver((ChannelMessage) message);
        } else if (message instanceof SshMsgGlobalRequest) {
            // Global requests are never accepted here: one that wants a reply gets
            // SSH_MSG_REQUEST_FAILURE, and the rest are dropped silently.
            if (((SshMsgGlobalRequest) message).wantReply())
                connection.sendMessage(new SshMsgRequestFailure());
        } else if (message instanceof SshMsgRequestSuccess || message instanceof SshMsgRequestFailure) {
            connection.onGlobalReply(message);
        } else {
            // Any other message class is left to the caller.
            return false;
        }
        return true;
    }
}
