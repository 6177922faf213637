package com.elrorio.inet.ftp;

/**
 * A server-to-server transfer of a file has ended.
 */
public class FxpEndEvent extends FxpStartEvent {

    public FxpEndEvent(Ftp source, Ftp target, String filename) {
        super(source, target, filename);
    }
}
