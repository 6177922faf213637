package com.elrorio.inet.ftp;

import java.util.EventListener;

/**
 * Receives the start, end and failure of the server-to-server transfers
 * of an Fxp (or Fxps).
 */
public interface FxpListener extends EventListener {

    void fxpStart(FxpStartEvent event);

    void fxpEnd(FxpEndEvent event);

    void fxpFailed(FxpFailedEvent event);
}
