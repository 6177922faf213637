/*
 * Converts bytes to uuencoded text and back, using the alphabet of ASCII 32 to 95, where each
 * character carries six bits. The static block builds the encode alphabet, its reverse lookup
 * table and four strings that supply the line-terminator property name and the size-mismatch error
 * text. encode splits its input into lines of 45 bytes, and each line gets a length character in
 * front and the terminator after it. decode reads each line's length character, rebuilds exactly
 * that many bytes and then skips to the next line.
 */
package com.elrorio.inet.util;

public class Uuencode implements Codec {

    private static char[] encodeChars;
    /**
     * The table is indexed by character code, and only positions 32 to 95 are filled, each with
     * the six-bit value that encodeChars holds there.
     */
    private static byte[] decodeTable;
    private static String[] strings;

    static {
        String as[] = new String[4];
        char ac[];
        int j = (ac = "".toCharArray()).length;
        int i = 0;
        for (int k = j; k > i; i++) {
            ac[i] ^= switch (i % 5) {
                case 0 -> '\032';
                case 1 -> '\020';
                case 2 -> '-';
                case 3 -> 'N';
                default -> '\t';
            };
        }

        as[0] = new String(ac).intern();
        char ac1[];
        int l = (ac1 = "".toCharArray()).length;
        i = 0;
        for (int i1 = l; i1 > i; i++) {
            ac1[i] ^= switch (i % 5) {
                case 0 -> '\032';
                case 1 -> '\020';
                case 2 -> '-';
                case 3 -> 'N';
                default -> '\t';
            };
        }

        as[1] = new String(ac1).intern();
        char ac2[];
        int j1 = (ac2 = "".toCharArray()).length;
        i = 0;
        for (int k1 = j1; k1 > i; i++) {
            ac2[i] ^= switch (i % 5) {
                case 0 -> '\032';
                case 1 -> '\020';
                case 2 -> '-';
                case 3 -> 'N';
                default -> '\t';
            };
        }

        as[2] = new String(ac2).intern();
        char ac3[];
        int l1 = (ac3 = "".toCharArray()).length;
        i = 0;
        for (int i2 = l1; i2 > i; i++) {
            ac3[i] ^= switch (i % 5) {
                case 0 -> '\032';
                case 1 -> '\020';
                case 2 -> '-';
                case 3 -> 'N';
                default -> '\t';
            };
        }

        as[3] = new String(ac3).intern();
        strings = as;

        encodeChars = new char[64];
        for (int n = 0; n < encodeChars.length; n++) {
            // Value n maps to character 32+n, so 0 becomes a space and 63 becomes an underscore.
            encodeChars[n] = (char) (32 + n);
        }

        decodeTable = new byte[128];
        for (int n = 0; n < encodeChars.length; n++) {
            decodeTable[encodeChars[n]] = (byte) n;
        }
    }

    @Override
    public char[] encode(byte[] inbuf) {
        if (null == inbuf) {
            return null;
        }
        int bytesPerLine = inbuf.length;
        if (bytesPerLine == 0) {
            return new char[0];
        }
        bytesPerLine = 45;
        int count = 0;
        char[] eol = System.getProperty(strings[1], "").toCharArray();
        // The size is four characters per three input bytes rounded up, plus one length character
        // and one terminator per line; for 100 bytes that is 136 data characters over three lines.
        char[] outbuf = new char[(inbuf.length + 2) / 3 * 4 + (inbuf.length + bytesPerLine - 1) / bytesPerLine * (eol.length + 1)];
        int i;
        // the inner loop already advances i by a whole line
        for (i = 0; i + bytesPerLine < inbuf.length; ) {
            // Only the lines before the last are written here, each with length character 45 and
            // fifteen full groups; an input of exactly 45 bytes skips this loop and becomes the
            // final line.
            outbuf[count++] = encodeChars[bytesPerLine];
            for (int end = i + bytesPerLine; i < end; i += 3) {
                // Each group splits three bytes into four six-bit values taken from the bits of
                // the bytes in order.
                outbuf[count++] = encodeChars[63 & inbuf[i] >>> 2];
                outbuf[count++] = encodeChars[(63 & inbuf[i] << 4) | (15 & inbuf[i + 1] >>> 4)];
                outbuf[count++] = encodeChars[(63 & inbuf[i + 1] << 2) | (3 & inbuf[i + 2] >>> 6)];
                outbuf[count++] = encodeChars[63 & inbuf[i + 2]];
            }

            for (int j = 0; j < eol.length; j++) {
                outbuf[count++] = eol[j];
            }

        }

        // The final line's length character holds the remaining byte count; for 100 bytes, i stops
        // at 90, so this line encodes 10, writes three full groups and leaves one byte.
        outbuf[count++] = encodeChars[inbuf.length - i];
        for (; i + 2 < inbuf.length; i += 3) {
            outbuf[count++] = encodeChars[63 & inbuf[i] >>> 2];
            outbuf[count++] = encodeChars[(63 & inbuf[i] << 4) | (15 & inbuf[i + 1] >>> 4)];
            outbuf[count++] = encodeChars[(63 & inbuf[i + 1] << 2) | (3 & inbuf[i + 2] >>> 6)];
            outbuf[count++] = encodeChars[63 & inbuf[i + 2]];
        }

        // A two-byte remainder gives three data characters and a one-byte remainder gives two, and
        // spaces pad the group to four.
        if (i < inbuf.length - 1) {
            outbuf[count++] = encodeChars[63 & inbuf[i] >>> 2];
            outbuf[count++] = encodeChars[(63 & inbuf[i] << 4) | (15 & inbuf[i + 1] >>> 4)];
            outbuf[count++] = encodeChars[63 & inbuf[i + 1] << 2];
            outbuf[count++] = encodeChars[0];
        } else if (i < inbuf.length) {
            outbuf[count++] = encodeChars[63 & inbuf[i] >>> 2];
            outbuf[count++] = encodeChars[63 & inbuf[i] << 4];
            outbuf[count++] = encodeChars[0];
            outbuf[count++] = encodeChars[0];
        }
        for (int j = 0; j < eol.length; j++) {
            outbuf[count++] = eol[j];
        }

        // This check catches any case where the size formula and the characters actually written
        // disagree.
        if (count != outbuf.length) {
            throw new Error(strings[2] + outbuf.length + strings[0] + count + strings[3]);
        }
        return outbuf;
    }

    @Override
    public byte[] decode(char[] inbuf) {
        if (null == inbuf) {
            return null;
        }
        // Three bytes per four characters is an upper bound, because length characters and
        // terminators also count; the result is trimmed to count at the end.
        byte[] outbuf = new byte[inbuf.length / 4 * 3];
        int i = 0;
        int count = 0;
        while (i < inbuf.length) {
            // first character of a line holds its byte count
            int lineEnd = count + decodeTable[inbuf[i++]];
            // Full groups are decoded while at least three bytes of the line remain, so a 10-byte
            // line decodes three groups here.
            while (count + 2 < lineEnd) {
                byte b0 = decodeTable[inbuf[i]];
                byte b1 = decodeTable[inbuf[i + 1]];
                byte b2 = decodeTable[inbuf[i + 2]];
                byte b3 = decodeTable[inbuf[i + 3]];
                outbuf[count++] = (byte) ((b0 << 2 & 255) | (b1 >>> 4 & 3));
                outbuf[count++] = (byte) ((b1 << 4 & 255) | (b2 >>> 2 & 15));
                outbuf[count++] = (byte) ((b2 << 6 & 255) | (b3 & 63));
                i += 4;
            }
            // One or two leftover bytes come from a partial group, and i is not advanced, because
            // the skip loop below passes over the rest of the line.
            if (count < lineEnd) {
                byte b0 = decodeTable[inbuf[i]];
                byte b1 = decodeTable[inbuf[i + 1]];
                outbuf[count++] = (byte) ((b0 << 2 & 255) | (b1 >>> 4 & 3));
            }
            if (count < lineEnd) {
                byte b1 = decodeTable[inbuf[i + 1]];
                byte b2 = decodeTable[inbuf[i + 2]];
                outbuf[count++] = (byte) ((b1 << 4 & 255) | (b2 >>> 2 & 15));
            }
            // skip the rest of the line, then its line terminators
            while (i < inbuf.length && inbuf[i] != '\n' && inbuf[i] != '\r') {
                i++;
            }
            while (i < inbuf.length && (inbuf[i] == '\n' || inbuf[i] == '\r')) {
                i++;
            }
        }
        byte[] result = new byte[count];
        System.arraycopy(outbuf, 0, result, 0, count);
        return result;
    }

}
