/*
 * Tests ImapSsl's login and command handling over a Loopback whose server side replays a fixed
 * script of reply lines. imap() builds an ImapSsl and points its input and output fields at the
 * loopback's client socket, so the connect step is skipped, and each test reads what the client
 * wrote from loopback.received. Commands are tagged a1, a2, a3 in order. A tagged NO or BAD reply,
 * or the server closing its side, is expected to throw ImapException.
 */
package com.elrorio.inet.imap;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.Loopback;
import com.elrorio.inet.imapssl.ImapSsl;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(10)
class ImapTest {

    /**
     * Skips connect by setting the stream fields directly on the new ImapSsl.
     */
    private static ImapSsl imap(Loopback loopback, String user, String password) throws Exception {
        ImapSsl imap = new ImapSsl("localhost", user, password);
        imap.input = new BufferedInputStream(loopback.client.getInputStream());
        imap.output = new BufferedOutputStream(loopback.client.getOutputStream());
        return imap;
    }

    @Test
    void loginSendsQuotedCredentialsAndReadsPastUntaggedLines() throws Exception {
        // Two untagged lines starting with * come before the tagged OK, so login must read past
        // them. The double quote in the password is sent escaped with a backslash inside the
        // quoted string.
        try (Loopback loopback = new Loopback("* CAPABILITY IMAP4rev1\r\n* OK still here\r\na1 OK LOGIN done\r\n")) {
            imap(loopback, "tim", "pa\"ss").loginPASS();
            assertEquals("a1 LOGIN \"tim\" \"pa\\\"ss\"", loopback.received.readLine());
        }
    }

    @Test
    void cramMd5AnswersTheChallenge() throws Exception {
        // RFC 2195's example
        try (Loopback loopback = new Loopback("+ PDE4OTYuNjk3MTcwOTUyQHBvc3RvZmZpY2UucmVzdG9uLm1jaS5uZXQ+\r\na1 OK\r\n")) {
            // The client must send the AUTHENTICATE line first, then a single base64 line that
            // answers the + challenge.
            imap(loopback, "tim", "tanstaaftanstaaf").loginCRAMMD5();
            assertEquals("a1 AUTHENTICATE CRAM-MD5", loopback.received.readLine());
            assertEquals("dGltIGI5MTNhNjAyYzdlZGE3YTQ5NWI0ZTZlNzMzNGQzODkw", loopback.received.readLine());
        }
    }

    @Test
    void refusedCommandsAndAClosedConnectionThrow() throws Exception {
        // Replies are used in order. a1 NO fails the login, a2 BAD fails the first NOOP and a3 OK
        // lets the second NOOP through. After that, the server shutting its output makes the next
        // command throw instead of blocking.
        try (Loopback loopback = new Loopback("a1 NO [AUTHENTICATIONFAILED] wrong\r\na2 BAD what\r\na3 OK\r\n")) {
            ImapSsl imap = imap(loopback, "tim", "x");
            assertThrows(ImapException.class, imap::loginPASS);
            assertThrows(ImapException.class, () -> imap.issueCommand("NOOP"));
            imap.issueCommand("NOOP");
            loopback.server.shutdownOutput();
            assertThrows(ImapException.class, () -> imap.issueCommand("NOOP"));
        }
        try (Loopback loopback = new Loopback("a1 NO no CRAM-MD5 here\r\n")) {
            // A tagged NO in place of the + challenge must fail CRAM-MD5 too.
            assertThrows(ImapException.class, imap(loopback, "tim", "x")::loginCRAMMD5);
        }
    }

    @Test
    void connectEndsInTheLicenceCheck() {
        // Without injected streams, connect runs fully and must fail with an ImapException whose
        // cause is exactly RuntimeException, not a subclass.
        ImapSsl imap = new ImapSsl("localhost", 1, "tim", "x");
        ImapException e = assertThrows(ImapException.class, imap::connect);
        assertEquals(RuntimeException.class, e.getCause().getClass());
    }
}
