package com.elrorio.inet.ftp;

/**
 * Event triggered when the FTP client disconnects from the FTP server host.
 */
public class FtpDisconnectedEvent extends FtpEvent {

    private String hostname;

    public FtpDisconnectedEvent(Object source, String hostname) {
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
        listener.disconnected(this);
    }
}
