/*
 * Refuses a channel open. It is addressed to the opener's channel number and carries a reason
 * code, a description and a language tag, the two strings each length-prefixed. Dispatcher sends
 * reason 3 for unregistered types and ConnectionServer sends reason 2 when a session cannot be
 * built; Dispatcher passes received ones to Connection.onOpenReply.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_CHANNEL_OPEN_FAILURE: reason code (1 prohibited, 2 connect failed,
 * 3 unknown channel type, 4 resource shortage) and a description (RFC 4254, 5.1).
 */
public class SshMsgChannelOpenFailure extends ChannelMessage {

    public static final int TYPE = 92;

    public static SshMsgChannelOpenFailure readFrom(InputStream in) throws IOException {
        long recipient = SshUint32.readLongFrom(in);
        long reason = SshUint32.readLongFrom(in);
        String info = SshString.readStringFrom(in);
        return new SshMsgChannelOpenFailure(recipient, reason, info, SshString.readStringFrom(in));
    }

    private final long reasonCode;
    private final String additionalInfo;
    private final String language;

    public SshMsgChannelOpenFailure(long recipientChannel, long reasonCode, String additionalInfo, String language) {
        super(TYPE, recipientChannel);
        this.reasonCode = reasonCode;
        // A null description is stored as empty, so writeTo has a string to write; e.g. an
        // IOException with no message gives an empty description.
        this.additionalInfo = additionalInfo == null ? "" : additionalInfo;
        this.language = language;
    }

    public long getReasonCode() {
        return reasonCode;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshUint32.writeLongTo(reasonCode, out);
        SshString.writeStringTo(additionalInfo, out);
        SshString.writeStringTo(language, out);
    }
}
