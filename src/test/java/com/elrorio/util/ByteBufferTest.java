/*
 * Checks ByteBuffer searching and slicing, and how ByteBufferTokenizer splits a buffer, including
 * empty tokens and empty input.
 */
package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ByteBufferTest {

    /**
     * Collects every token as a string; wholeSequence true treats the delimiter as one byte
     * sequence, false treats each of its bytes as a delimiter.
     */
    private static List tokens(String s, String delimiter, boolean wholeSequence) {
        List out = new ArrayList();
        ByteBufferTokenizer t = new ByteBufferTokenizer(new ByteBuffer(s.getBytes()), delimiter.getBytes(), wholeSequence);
        while (t.hasMoreElements())
            out.add(t.nextBuffer().toString());
        return out;
    }

    @Test
    void tokenizerKeepsEmptyTokensAndMatchesWholeDelimiters() {
        // A leading delimiter gives an empty first token and a lone - stays inside b-c; with
        // single bytes, ; then , yield an empty token between them while the trailing ; adds none;
        // empty input still yields one empty token, and an empty delimiter never splits.
        assertEquals(List.of("", "a", "b-c"), tokens("--Ba--Bb-c", "--B", true));
        assertEquals(List.of("a", "", "b"), tokens("a;,b;", ";,", false));
        assertEquals(List.of(""), tokens("", "\r\n", true));
        assertEquals(List.of("a\r\nb"), tokens("a\r\nb", "", true));
    }

    @Test
    void searchesAndSlices() throws Exception {
        ByteBuffer buffer = new ByteBuffer("abcabc".getBytes());
        assertEquals(3, buffer.indexOf("abc".getBytes(), 1));
        assertEquals(-1, buffer.indexOf("abd", "US-ASCII"));
        // getBuffer(1, 3) excludes the end index, getBuffer(4) runs to the end, and a start past
        // the end throws.
        assertEquals("bc", buffer.getBuffer(1, 3).toString());
        assertEquals("bc", buffer.getBuffer(4).toString());
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.getBuffer(4, 3));
        // append changes buffer in place, as the following toString shows, and its result can be
        // checked directly.
        assertTrue(buffer.append('x').startsWith("abca", "US-ASCII"));
        assertEquals("abcabcx", buffer.toString("US-ASCII"));
    }
}
