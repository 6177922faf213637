package com.elrorio.inet.util;

/**
 * Returns the codec for a Content-Transfer-Encoding name or an RFC 2047
 * encoding letter ("B", "Q"); null for the identity encodings (7bit,
 * 8bit, binary) and for unknown names.
 */
public class CodecFactory {

    public static Codec getCodec(String name) {
        if (name == null)
            return null;
        name = name.trim();
        if (name.equalsIgnoreCase("B") || name.equalsIgnoreCase("base64"))
            return new Base64();
        if (name.equalsIgnoreCase("Q") || name.equalsIgnoreCase("quoted-printable"))
            return new QuotedPrintable();
        if (name.equalsIgnoreCase("x-uuencode") || name.equalsIgnoreCase("uuencode"))
            return new Uuencode();
        return null;
    }
}
