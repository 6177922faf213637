package com.elrorio.inet.ftp;

/**
 * A server-to-server transfer of a file has failed with the given exception.
 */
public class FxpFailedEvent extends FxpStartEvent {

    private Exception exception;

    public FxpFailedEvent(Ftp source, Ftp target, String filename, Exception exception) {
        super(source, target, filename);
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
