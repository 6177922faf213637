/*
 * Base for messages addressed to one channel. It keeps the recipient channel number and writes it
 * right after what Message.writeTo writes, so subclasses append their own fields after it.
 * Dispatcher's ChannelMessage branch and Connection.deliver rely on this common type.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A connection message for one channel: it begins with the recipient channel (RFC 4254, 5).
 */
public abstract class ChannelMessage extends Message {

    private final long recipientChannel;

    protected ChannelMessage(int type, long recipientChannel) {
        super(type);
        this.recipientChannel = recipientChannel;
    }

    public long getRecipientChannel() {
        return recipientChannel;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshUint32.writeLongTo(recipientChannel, out);
    }

    public String toString() {
        // The class name and recipient, e.g. "SshMsgChannelEof 3".
        return getClass().getSimpleName() + " " + recipientChannel;
    }
}
