package com.elrorio.inet.ftp;

/**
 * Event triggered when the FTP client loses it's connection to the FTP server host.
 *
 */
public class FtpConnectionLostEvent extends FtpEvent {

    private String hostname;

    public FtpConnectionLostEvent(Object source, String hostname) {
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
        listener.connectionLost(this);
    }
}
