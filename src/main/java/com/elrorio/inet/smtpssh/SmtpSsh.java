/*
 * Runs an SMTP session through an SSH connection. connect builds an IpClientSsh from the stored
 * SSH parameters and the inherited hostname, port and timeout. It wraps that client's streams as
 * the inherited smtpIn and smtpOut, reads the server greeting, and sends a greeting command
 * carrying the local host address, with a second form as a fallback. disconnect sends a closing
 * command, closes the SSH client, clears the stream fields and notifies listeners. SSH parameters
 * must be supplied through the constructor or the setter before connect.
 */
package com.elrorio.inet.smtpssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.smtp.Smtp;
import com.elrorio.inet.smtp.SmtpException;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Checks;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class SmtpSsh extends Smtp {

    /**
     * Handed unchanged to IpClientSsh on each connect; null after the one-argument and no-argument
     * constructors until setSshParameters is called.
     */
    private SshParameters sshParameters;
    /**
     * Created anew by every connect and closed by disconnect or by connect's own failure handling.
     */
    private IpClientSsh ipClientSsh;

    public static int counter;

    private static String[] strings;

    public SmtpSsh(String hostname) {
        super(hostname);
    }

    public SmtpSsh(SshParameters sshParameters, String hostname) {
        super(hostname);
        this.sshParameters = sshParameters;
    }

    public SmtpSsh() {
    }

    public SshParameters getSshParameters() {
        return sshParameters;
    }

    public void setSshParameters(SshParameters sshParameters) {
        this.sshParameters = sshParameters;
    }


    public void connect() throws SmtpException {
        int i = counter;

        try {
            this.ipClientSsh = new IpClientSsh(this.sshParameters, this.hostname, this.port, this.timeout);
            this.ipClientSsh.connect();
            this.smtpIn = new BufferedReader(new InputStreamReader(this.ipClientSsh.getInputStream(), strings[1]));
            this.smtpOut = new BufferedOutputStream(this.ipClientSsh.getOutputStream());
            this.fireSmtpConnected(this.hostname);
            // Consumes the server's opening reply, which must be read before any command is
            // written.
            this.readResponse();
            String hostAddress = InetAddress.getLocalHost().getHostAddress();

            // If the first greeting form or its reply throws, the second form is tried on the same
            // connection; a failure there goes to the outer handler.
            try {
                this.writeCommand(this.smtpOut, strings[0] + hostAddress);
                this.readResponse();
            } catch (Exception e) {
                this.writeCommand(this.smtpOut, strings[2] + hostAddress);
                this.readResponse();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (this.ipClientSsh != null) {
                try {
                    this.ipClientSsh.disconnect();
                } catch (Exception de) {
                }
            }
            throw new SmtpException(e.getMessage(), e);
        }

        if (Checks.counter != 0) {
            counter = i + 1;
        }

    }

    public void disconnect() throws SmtpException {


        int i = counter;

        // Holds this object's monitor while the closing command, its reply, the SSH close and the
        // clearing of fields run as one step.
        synchronized (this) {
            try {
                if (i == 0) {
                    // A null smtpOut means no session is open, so nothing is sent; listeners are
                    // still notified below.
                    if (this.smtpOut != null) {
                        this.writeCommand(this.smtpOut, strings[3]);
                        this.readResponse();
                        // The SSH client is closed before the stream fields are nulled, so a
                        // failed close leaves the fields set.
                        this.ipClientSsh.disconnect();
                        this.smtpOut = null;
                        this.smtpIn = null;
                        this.smtpConn = null;
                    }
                } else {
                    this.smtpConn = null;
                }
            } catch (Exception e) {
                throw new SmtpException(e.getMessage(), e);
            }
        }

        // Runs after the monitor is released.
        this.fireSmtpDisconnected(this.hostname);

        if (i != 0) {

            Checks.counter = Checks.counter + 1;
        }
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles with the position, e.g. index 7 gives 7 % 5 = 2 and key 32.
            switch (index % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs once at class load: slots 0 and 2 are the two greeting prefixes, slot 1 is the
        // charset name for the reader, and slot 3 is the closing command.
        String[] values = new String[]{decode(""), decode(""), decode(""), decode("")};
        strings = values;
    }


}
