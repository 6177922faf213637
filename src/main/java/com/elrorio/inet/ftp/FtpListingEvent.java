package com.elrorio.inet.ftp;

import java.util.Enumeration;

/**
 * Event triggered when the FTP client has read a directory listing; the
 * listing holds FtpFile entries.
 */
public class FtpListingEvent extends FtpEvent {

    private Enumeration listing;

    public FtpListingEvent(Object source, Enumeration listing) {
        super(source);
        this.listing = listing;
    }

    public Enumeration getListing() {
        return listing;
    }

    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        listener.listing(this);
    }
}
