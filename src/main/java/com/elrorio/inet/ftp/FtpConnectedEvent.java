/*
 * Carries the host name of a new connection to a listener's connected method and prints it after a
 * fixed prefix.
 */
package com.elrorio.inet.ftp;

/**
 * Event triggered when the FTP client connects to the FTP server host.
 *
 */
public class FtpConnectedEvent extends FtpEvent {

    private String hostname;
    private static String prefix;

    public FtpConnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        listener.connected(this);
    }

    /**
     * Joins the static prefix set in the initializer with the host name.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(prefix);
        buffer.append(hostname);

        return buffer.toString();
    }

   static {
      prefix = "".intern();


   }
}
