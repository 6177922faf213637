package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * An event of an FTP session; it passes itself to the matching method of
 * an FtpListener.
 */
public abstract class FtpEvent extends EventObject {

    public static int controlFlag;

    public FtpEvent(Object source) {
        super(source);
    }

    public abstract void accept(FtpListener listener);
}
