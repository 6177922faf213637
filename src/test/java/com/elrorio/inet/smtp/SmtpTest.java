/*
 * Drives SmtpSsl's reply reading against a scripted Loopback peer by setting the peer's socket
 * streams into its smtpIn and smtpOut fields, and checks that connect reports failure as an
 * SmtpException.
 */
package com.elrorio.inet.smtp;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.Loopback;
import com.elrorio.inet.smtpssl.SmtpSsl;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(10)
class SmtpTest {

    @Test
    void repliesAreReadWholeAndErrorsThrow() throws Exception {
        // Multi-line replies put '-' after the code on every line but the last; the 550 and 421
        // replies are the error cases.
        String script = "220 ready\r\n250-mail.example.org\r\n250-SIZE 1000\r\n250 HELP\r\n"
            + "550-no such\r\n550 user\r\n421 closing\r\n";
        try (Loopback loopback = new Loopback(script)) {
            SmtpSsl smtp = new SmtpSsl("localhost");
            smtp.smtpIn = new BufferedReader(new InputStreamReader(loopback.client.getInputStream()));
            smtp.smtpOut = new BufferedOutputStream(loopback.client.getOutputStream());
            // Reply lines come back joined with \n in place of \r\n.
            assertEquals("220 ready\n", smtp.readResponse());
            assertEquals("250-mail.example.org\n250-SIZE 1000\n250 HELP\n", smtp.issueCommand("EHLO me"));
            assertEquals("EHLO me", loopback.received.readLine());
            SmtpException e = assertThrows(SmtpException.class, () -> smtp.issueCommand("RCPT TO:<x@y>"));
            // The exception message holds the whole reply without its final newline.
            assertEquals("550-no such\n550 user", e.getMessage());
            assertThrows(SmtpException.class, smtp::readResponse);
            // Once the peer stops sending, reading a reply at end of stream throws rather than
            // returning empty.
            loopback.server.shutdownOutput();
            assertThrows(SmtpException.class, smtp::readResponse);
        }
    }

    @Test
    void connectEndsInTheLicenceCheck() {
        // Port 1 on localhost; the cause must be exactly RuntimeException, not a subclass.
        SmtpException e = assertThrows(SmtpException.class, new SmtpSsl("localhost", 1)::connect);
        assertEquals(RuntimeException.class, e.getCause().getClass());
    }
}
