/*
 * Encodes bytes as quoted-printable and decodes them back. encode keeps CRLF pairs as hard line
 * breaks and escapes other bytes as =XX. It inserts "=" CRLF soft breaks, and decode removes them
 * again.
 */
package com.elrorio.inet.util;

import java.io.ByteArrayOutputStream;

/**
 * The quoted-printable transfer encoding (RFC 2045): printable ASCII
 * stays, other bytes become =XX, line breaks are kept and lines longer
 * than 76 characters get soft breaks.
 */
public class QuotedPrintable implements Codec {

    private static final String HEX = "0123456789ABCDEF";

    public char[] encode(byte[] data) {
        StringBuffer out = new StringBuffer();
        int lineLength = 0;
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            // Only a CR directly followed by LF is a hard break; a lone CR or LF is escaped as =0D
            // or =0A.
            if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n') {
                out.append("\r\n");
                lineLength = 0;
                i++;
                continue;
            }
            boolean lineEnd = i + 1 == data.length || data[i + 1] == '\r';
            // A space or tab is escaped when it is the last byte or comes before a CR, so a
            // trailing blank is still there after decoding, as =20 or =09.
            boolean literal = (b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !lineEnd);
            String s = literal ? String.valueOf((char) b)
                : "=" + HEX.charAt(b >> 4) + HEX.charAt(b & 15);
            // An escape is never split. A line holds at most 75 characters plus the soft-break
            // "=", which makes 76. With 74 characters on the line, a 3-character =XX goes onto the
            // next line.
            if (lineLength + s.length() > 75) {
                out.append("=\r\n");
                lineLength = 0;
            }
            out.append(s);
            lineLength += s.length();
        }
        return out.toString().toCharArray();
    }

    public byte[] decode(char[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            if (data[i] != '=') {
                out.write(data[i]);
            } else if (i + 1 < data.length && (data[i + 1] == '\r' || data[i + 1] == '\n')) {
                // soft line break
                i += (data[i + 1] == '\r' && i + 2 < data.length && data[i + 2] == '\n') ? 2 : 1;
            } else if (i + 2 < data.length) {
                // Two hex digits give one byte; a non-hex pair makes parseInt throw.
                out.write(Integer.parseInt(new String(data, i + 1, 2), 16));
                i += 2;
            } else {
                throw new Exception("Truncated quoted-printable escape");
            }
        }
        return out.toByteArray();
    }
}
