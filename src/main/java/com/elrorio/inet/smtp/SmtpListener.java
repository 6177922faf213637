package com.elrorio.inet.smtp;

import java.util.EventListener;

/**
 * Told when an SMTP client connects to its host and disconnects from it.
 */
public interface SmtpListener extends EventListener {

    public void connected(String hostname);

    public void disconnected(String hostname);
}
