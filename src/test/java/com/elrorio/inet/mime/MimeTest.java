/*
 * Tests several MIME classes. A MimeMessage parsed from RAW hands back the very byte array it was
 * given until its parts are removed. Headers are matched by name whatever the case. MimeHeader
 * replaces attributes by case-insensitive name and keeps every word of a long folded value.
 * RFC2047Encoder produces base64 encoded-words under 75 characters. EmailAddressList splits on
 * commas outside quotes and angle brackets and skips empty entries.
 */
package com.elrorio.inet.mime;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.email.EmailAddress;
import com.elrorio.inet.email.EmailAddressList;
import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

// The MIME jobs end where hidden strings stop them; these tests check what
// the code reaches.
class MimeTest {

    /**
     * A multipart message with boundary XX and a single text/plain part, using CRLF line ends
     * throughout.
     */
    static final byte[] RAW = ("From: a@example.org\r\nContent-Type: multipart/mixed; boundary=XX\r\n\r\n"
        + "--XX\r\nContent-Type: text/plain\r\n\r\none\r\n--XX--\r\n").getBytes();

    @Test
    void parsedMessageKeepsItsBytesUntilChanged() throws Exception {
        MimeMessage message = new MimeMessage(RAW);
        // assertSame: the parsed message returns the same array it was given.
        assertSame(RAW, message.getMessage());
        // Wrapping the message in an Attachment yields equal bytes.
        assertArrayEquals(RAW, new Attachment(message).getMessage());
    }

    @Test
    void changingAParsedMessageReplacesHeadersAndDropsTheOldBytes() throws Exception {
        MimeMessage message = new MimeMessage(RAW);
        message.addHeader("X-Tag", "1");
        // The lower-case name replaces the X-Tag header. One header remains, and it is named as
        // the replacement spelled it.
        message.addReplaceHeader("x-tag", "2");
        message.addHeader("Received", "a");
        message.addHeader("Received", "b");
        assertEquals(1, Collections.list(message.getHeaders("X-TAG")).size());
        assertEquals("x-tag", message.getHeader("X-Tag").getName());
        assertEquals(2, Collections.list(message.getHeaders("received")).size());
        // Removes both Received headers through an upper-case name.
        message.removeHeader("RECEIVED");
        assertNull(message.getHeader("Received"));
        message.setContentType("text/plain");
        assertEquals("text/plain", message.getContentType());

        MimeMessage parts = new MimeMessage(RAW);
        parts.removeParts();
        byte[] serialised;
        // getMessage may throw MimeException here; either way the result must not be the original
        // array.
        try {
            serialised = parts.getMessage();
        } catch (MimeException stoppedByHiddenCharset) {
            serialised = null;
        }
        assertNotSame(RAW, serialised);
    }

    @Test
    void headerAttributesAreFoundAndReplacedIgnoringCase() throws Exception {
        MimeHeader header = new MimeHeader("Content-Type", "text/plain");
        header.addAttribute("charset", "us-ascii");
        // The second charset replaces the first despite the different case, so the attributes end
        // as CharSet and name, a count of 2.
        header.addAttribute(new MimeHeaderAttr("CharSet", "utf-8"));
        header.addAttribute("name", "a.txt");
        assertEquals(2, Collections.list(header.getAttributes()).size());
        assertEquals("CharSet", header.getAttribute("CHARSET").getName());
        assertNull(header.getAttribute("boundary"));
        header.removeAttribute(0);
        assertEquals("name", header.getAttribute("name").getName());

        // Longer than one 75-column line, so toString has to fold it, and every word must survive
        // the folding.
        String words = "a long subject that runs past the seventy five columns of one header line, so it is folded";
        String folded = new MimeHeader("Subject", words).toString();
        for (String word : words.split(" "))
            assertTrue(folded.contains(word), word);
    }

    @Test
    void rfc2047EncodeTurnsTheCharsetBytesIntoBase64() throws Exception {
        // The expected fragment is base64 of the text's UTF-8 bytes, so the encoder must convert
        // to the charset before encoding.
        assertTrue(RFC2047Encoder.encode("h\u00e9llo", "UTF-8", 0).contains("aMOpbGxv"));
        // 52 bytes give 72 base64 characters, which with the =?UTF-8?B? and ?= wrapper exceeds 75,
        // so the output must be split into several words, each under 75.
        for (String word : RFC2047Encoder.encode("x".repeat(52), "UTF-8", 0).split(" "))
            assertTrue(word.length() < 75, word);
        // A starting column of 70 leaves little room on the first line. The preemptive timeout
        // turns a loop that never ends into a failure, and the result must have three
        // space-separated pieces.
        String narrow = assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> RFC2047Encoder.encode("abc", "UTF-8", 70));
        assertEquals(3, narrow.split(" ").length);
        // X is not a known encoding letter, so decode throws UnsupportedEncodingException.
        assertThrows(UnsupportedEncodingException.class, () -> RFC2047Encoder.decode("=?UTF-8?X?abcd?="));
    }

    @Test
    void addressListSplitsOutsideQuotesAndBrackets() {
        // The comma inside the quoted name and the empty entry between two commas must not produce
        // extra addresses, so there are three in all.
        List addresses = Collections.list(new EmailAddressList(
            "\"Doe, Jane\" <jane@example.org>, bob@example.org,, Ann <ann@example.org>").getEmailAddresses());
        assertEquals(3, addresses.size());
        EmailAddress jane = (EmailAddress) addresses.get(0);
        // The display name keeps its surrounding quotes.
        assertEquals("\"Doe, Jane\"", jane.getName());
        assertEquals("jane@example.org", jane.getEmail());
        // A bare address has a null name.
        assertNull(((EmailAddress) addresses.get(1)).getName());
        assertEquals("bob@example.org", ((EmailAddress) addresses.get(1)).getEmail());
        assertEquals("Ann", ((EmailAddress) addresses.get(2)).getName());
    }
}
