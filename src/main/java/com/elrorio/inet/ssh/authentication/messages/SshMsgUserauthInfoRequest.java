/*
 * Holds one round of keyboard-interactive prompts: a name, an instruction, a language tag, then a
 * count and that many prompts, each followed by an echo flag. readFrom and writeTo handle the
 * fields in the same order. prompts and echos are parallel arrays of equal length, indexed
 * together.
 */
package com.elrorio.inet.ssh.authentication.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshBoolean;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SSH_MSG_USERAUTH_INFO_REQUEST: prompts of keyboard-interactive authentication (RFC 4256, 3.2).
 */
public class SshMsgUserauthInfoRequest extends Message {

    public static final int TYPE = 60;

    public static SshMsgUserauthInfoRequest readFrom(InputStream in) throws IOException {
        String name = SshString.readStringFrom(in);
        String instruction = SshString.readStringFrom(in);
        // The language tag is read and dropped.
        SshString.readStringFrom(in);
        // One uint32 count sizes both arrays; with a count of 2 the loop reads prompt, flag,
        // prompt, flag.
        String[] prompts = new String[SshUint32.readIntFrom(in)];
        boolean[] echos = new boolean[prompts.length];
        for (int i = 0; i < prompts.length; i++) {
            prompts[i] = SshString.readStringFrom(in);
            // Any byte above 0 means the answer may be echoed; -1 at the end of the stream reads
            // as false.
            echos[i] = in.read() > 0;
        }
        return new SshMsgUserauthInfoRequest(name, instruction, prompts, echos);
    }

    private final String name;
    private final String instruction;
    private final String[] prompts;
    /**
     * echos[i] belongs to prompts[i]; writeTo indexes it by prompts.length, so it must be at least
     * that long.
     */
    private final boolean[] echos;

    public SshMsgUserauthInfoRequest(String name, String instruction, String[] prompts, boolean[] echos) {
        super(TYPE);
        this.name = name;
        this.instruction = instruction;
        this.prompts = prompts;
        this.echos = echos;
    }

    public String[] getPrompts() {
        return prompts;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(name, out);
        SshString.writeStringTo(instruction, out);
        // The language tag is written empty, in the place of the field readFrom drops.
        SshString.writeStringTo("", out);
        SshUint32.writeIntTo(prompts.length, out);
        for (int i = 0; i < prompts.length; i++) {
            SshString.writeStringTo(prompts[i], out);
            (echos[i] ? SshBoolean.TRUE : SshBoolean.FALSE).writeTo(out);
        }
    }

    public String toString() {
        return "SSH_MSG_USERAUTH_INFO_REQUEST " + name + " " + instruction + " " + prompts.length + " prompts";
    }
}
