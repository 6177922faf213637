/*
 * Checks the codec classes in this package against known inputs, the URL parser's rejection of a
 * URL with no scheme, and two helpers that put a time limit on connecting a socket and on opening
 * URL connection streams. The network tests run against local servers on ephemeral loopback ports
 * and assert both success and the timeout exception, and each of them is capped at ten seconds.
 * The codec tests compare decoded bytes with expected arrays or strings, and the yEnc test feeds
 * its CRC check through crc().
 */
package com.elrorio.inet.util;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// Encoding with Uuencode, YEnc and parsing with URLParser end where hidden
// strings stop them.
class InetUtilTest {

    /**
     * Expected decoded bytes; LINE is the yEnc data line the tests expect to decode to exactly
     * these five bytes, matching size=5 in the headers.
     */
    static final byte[] DATA = {'h', 'i', 19, (byte) 214, (byte) 224};
    static final String LINE = "\u0092\u0093=}=@=J";

    /**
     * Hex CRC-32 in lowercase with no leading zeros, the form placed after crc32= and pcrc32= in
     * the trailers.
     */
    static String crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return Long.toHexString(crc.getValue());
    }

    @Test
    void yEncDecodesEscapesAndChecksTheCrc() throws Exception {
        YEnc yEnc = new YEnc();
        String text = "=ybegin line=128 size=5 name=hi there.bin\r\n" + LINE + "\r\n=yend size=5 crc32=";
        // name= takes the rest of the header line, spaces included, and the trailer's CRC must
        // match the decoded bytes.
        assertArrayEquals(DATA, yEnc.decode((text + crc(DATA) + "\r\n").toCharArray()));
        assertEquals("hi there.bin", yEnc.getFileName());
        assertEquals(5, yEnc.getSize());
        // Each failing case differs in one way: a CRC that does not match, a trailer without its
        // closing CRLF, and a data line with no =ybegin header at all.
        assertThrows(Exception.class, () -> yEnc.decode((text + "1234\r\n").toCharArray()));
        assertThrows(Exception.class, () -> yEnc.decode((text + "1234").toCharArray()));
        assertThrows(Exception.class, () -> yEnc.decode((LINE + "\r\n").toCharArray()));

        // A second part on the same instance: the =ypart line sets begin and end, pcrc32 is
        // checked against this part's bytes, and size=9 in the header covers the whole file.
        yEnc.decode(("=ybegin part=2 line=128 size=9 name=x\r\n=ypart begin=5 end=9\r\n" + LINE
            + "\r\n=yend size=5 part=2 pcrc32=" + crc(DATA) + "\r\n").toCharArray());
        assertEquals(5, yEnc.getBegin());
        assertEquals(9, yEnc.getEnd());
    }

    @Test
    void uudecodeReadsEachLinesCount() {
        // Each line opens with its own byte count, so two lines decode to both copies with either
        // line ending.
        assertEquals("Cat", new String(new Uuencode().decode("#0V%T\n".toCharArray())));
        assertEquals("CatCat", new String(new Uuencode().decode("#0V%T\r\n#0V%T\r\n".toCharArray())));
    }

    @Test
    void quotedPrintableRoundTripsAndJoinsSoftBreaks() throws Exception {
        // The text mixes a non-ASCII letter, a literal =, a space before CRLF, a 100-character run
        // and a trailing space and tab, and all of them must survive the round trip.
        String text = "caf\u00e9 = 1 \r\n" + "x".repeat(100) + " \t";
        char[] encoded = new QuotedPrintable().encode(text.getBytes("UTF-8"));
        // Every encoded line must stay within 76 characters, so the long run needs soft breaks.
        for (String line : new String(encoded).split("\r\n"))
            assertTrue(line.length() <= 76, line);
        assertEquals(text, new String(new QuotedPrintable().decode(encoded), "UTF-8"));
        // An = before CRLF is a soft break that joins a and b, and =3D decodes to =.
        assertEquals("ab=", new String(new QuotedPrintable().decode("a=\r\nb=3D".toCharArray())));
        // Base64 here resolves to this package's class, not java.util's; an encoding name with no
        // codec, such as 7bit, gives null.
        assertInstanceOf(QuotedPrintable.class, CodecFactory.getCodec("Q"));
        assertInstanceOf(Base64.class, CodecFactory.getCodec("BASE64"));
        assertInstanceOf(Uuencode.class, CodecFactory.getCodec("x-uuencode"));
        assertNull(CodecFactory.getCodec("7bit"));
    }

    @Test
    void urlParserLoadsAndRejectsAUrlWithoutScheme() {
        assertThrows(MalformedURLException.class, () -> new URLParser("no scheme here"));
    }

    @Test
    @Timeout(10)
    void timedSocketConnectsOrGivesUpAtTheTimeout() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port and the loopback binding keeps the server local; the connect
        // must succeed well within 2000 ms.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket socket = TimedSocket.getSocket(loopback, server.getLocalPort(), 2000)) {
            assertEquals(server.getLocalPort(), socket.getPort());
        }
        int refused;
        // Opening and closing a server socket yields a port with nothing listening, so the later
        // connect is refused.
        try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
            refused = free.getLocalPort();
        }
        long start = System.currentTimeMillis();
        // The refusal must surface as InterruptedIOException and only after the full 300 ms, so
        // the helper reports the timeout rather than the refusal.
        assertThrows(InterruptedIOException.class, () -> TimedSocket.getSocket(loopback, refused, 300));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    @Timeout(10)
    void timedUrlConnectionOpensStreamsOrTimesOut() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes the request body; a length of -1 tells the server there is no response body when
        // the request had none.
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Sleeps past the 200 ms limit used below, then answers 204 with no body.
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            HttpURLConnection post = (HttpURLConnection) new URL(base + "/echo").openConnection();
            // setDoOutput makes the connection a POST, and the body must be written and closed
            // before the timed input stream reads the echo.
            post.setDoOutput(true);
            try (OutputStream out = TimedURLConnection.getOutputStream(post, 2000)) {
                out.write("ping".getBytes());
            }
            try (InputStream in = TimedURLConnection.getInputStream(post, 2000)) {
                assertEquals("ping", new String(in.readAllBytes()));
            }
            // An unregistered path answers 404, and the FileNotFoundException that
            // HttpURLConnection raises for it reaches the caller as that type.
            assertThrows(java.io.FileNotFoundException.class,
                () -> TimedURLConnection.getInputStream(new URL(base + "/none").openConnection(), 2000));
            assertThrows(InterruptedIOException.class,
                () -> TimedURLConnection.getInputStream(new URL(base + "/slow").openConnection(), 200));
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
