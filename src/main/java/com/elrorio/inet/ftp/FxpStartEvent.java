package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * A server-to-server transfer of a file begins; the source is the sending session.
 */
public class FxpStartEvent extends EventObject {

    private Ftp target;
    private String filename;

    public FxpStartEvent(Ftp source, Ftp target, String filename) {
        super(source);
        this.target = target;
        this.filename = filename;
    }

    public Ftp getTarget() {
        return target;
    }

    public String getFilename() {
        return filename;
    }
}
