package com.elrorio.inet.imap;

import java.util.EventListener;

/**
 * Told when an IMAP client connects to its host and disconnects from it.
 */
public interface ImapListener extends EventListener {

    public void connected(String hostname);

    public void disconnected(String hostname);
}
