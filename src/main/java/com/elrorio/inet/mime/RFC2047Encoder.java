package com.elrorio.inet.mime;

import com.elrorio.inet.util.Base64;
import com.elrorio.inet.util.Codec;
import com.elrorio.inet.util.CodecFactory;
import com.elrorio.inet.util.QuotedPrintable;

import java.io.UnsupportedEncodingException;

public class RFC2047Encoder {
    /**
     * Encodes a string per RFC2047 spec.  Splits the string into encoded words
     * that stay below 75 characters minus the given width.  When ready to decode
     * send the parsed string to the decode method.
     *
     * @param in      String to encode.
     * @param charset Character set encoding to use.
     * @param w       The number of characters already inserted into the buffer.
     * @return An encoded string converted to the given character set.
     * @throws UnsupportedEncodingException Thrown if the character set is not supported.
     */
    public static String encode(String in, String charset, int w)
        throws UnsupportedEncodingException {
        String s = encodeWord(in, charset);
        int width = 75 - w;
        //no separating spaces are added for these character sets
        boolean noSpaces = charset.equalsIgnoreCase(strings[0]) ||
            charset.equalsIgnoreCase(strings[1]);
        if (s.length() >= width) {
            StringBuffer sb = new StringBuffer();
            char[] c = in.toCharArray();
            int i = 0;
            int len = 1;
          while (i + len <= c.length) {
                String word = encodeWord(new String(c, i, len), charset);
             if (word.length() >= width && len > 1) {
                 len -= 1;
                    sb.append(encodeWord(new String(c, i, len), charset));
                    i += len;
                    if (!noSpaces) {
                        sb.append(" ");
                    }
                    len = 1;
                } else if (i + len == c.length) {
                    sb.append(word);
                    break;
                } else {
                    len++;
                }
            }
            s = sb.toString();
        }
        return s;
    }
    /*
     * Encode a single word.
     *
     * @param in String to encode.
     * @param charset Encoding character set.
     * @return Encoded string.
     * @throws UnsupportedEncodingException Thrown if character set is not supported.
     */
    private static String encodeWord(String in, String charset)
        throws UnsupportedEncodingException {
        StringBuffer retval = new StringBuffer();
        if (charset == null) {
            retval.append(in);
            return retval.toString();
        }
        if (charset.equalsIgnoreCase(strings[1])) {
            retval.append(in);
            return retval.toString();
        }
        boolean quote = charset.equalsIgnoreCase(strings[0]);
        if (!quote) {
            Base64 base64 = new Base64();
            retval.append(strings[4]);
            retval.append(charset).append(strings[5]);
            char[] encode = base64.encode(in.getBytes(charset));
            retval.append(new String(encode));
            retval.append(strings[2]);
        } else {
            retval.append(in);
        }
        return retval.toString();
    }
    /**
     * Decode an RFC2047 encoded string and return a String object in the given encoding.
     *
     * @param in String to decode.
     * @return The decoded string.
     * @throws UnsupportedEncodingException Thrown if the character set is not supported.
     */
    public static String decode(String in)
        throws UnsupportedEncodingException {
        int start = in.indexOf(strings[4]);
        int end = in.indexOf(strings[2], start) + 2;
        while (true) {
            try {
                char next = in.charAt(end);
                if (!Character.isWhitespace(next)) {
                    int pos = in.indexOf(strings[2], end);
                    if (pos != -1) {
                        end = pos + 2;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } catch (IndexOutOfBoundsException e) {
                break;
            }
        }
        String word = in.substring(start, end);
        int charsetStart = word.indexOf("") + 1;
        int charsetEnd = word.indexOf("", charsetStart);
        int methodStart = charsetEnd + 1;
        int textStart = methodStart + 2;
        int textEnd = word.indexOf(strings[2], textStart);
        String charset = word.substring(charsetStart, charsetEnd);
        String method = word.substring(methodStart, methodStart + 1);
        String text = word.substring(textStart, textEnd);
        Codec codec = CodecFactory.getCodec(method);
        if (codec instanceof QuotedPrintable) {
            if (text.indexOf("") != -1) {
                char[] data = text.toCharArray();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < data.length; i++) {
                    char ch = data[i];
                    if (ch == 0x5F) {
                        sb.append(strings[3]);
                    } else {
                        sb.append(ch);
                    }
                }
                text = sb.toString();
            }
        }
        byte[] bytes;
        if (codec != null) {
            try {
                bytes = codec.decode(text.toCharArray());
            } catch (Exception e) {
                throw (UnsupportedEncodingException) new UnsupportedEncodingException(e.getMessage()).initCause(e);
            }
        } else {
            throw new UnsupportedEncodingException(method);
        }
        return new String(bytes, charset);
    }
    // XOR mask used to decode the string table below
    private static int mask(int position) {
        switch (position % 5) {
            case 0:
                return 25;
            case 1:
                return 50;
            case 2:
                return 77;
            case 3:
                return 18;
            default:
                return 123;
        }
    }
    private static String[] strings;
    static {
        String decoded[] = new String[6];
        char chars0[] = "".toCharArray();
        for(int i=0; i< chars0.length;i++) {
            chars0[i] = (char) (chars0[i] ^ mask(i));
        }
        decoded[0] = new String(chars0).intern();
        char chars1[] = "".toCharArray();
        for(int i=0; i< chars1.length;i++) {
            chars1[i] = (char) (chars1[i] ^ mask(i));
        }
        decoded[1] = new String(chars1).intern();
        char chars2[] = "".toCharArray();
        for(int i=0; i< chars2.length;i++) {
            chars2[i] = (char) (chars2[i] ^ mask(i));
        }
        decoded[2] = new String(chars2).intern();
        char chars3[] = "".toCharArray();
        for(int i=0; i< chars3.length;i++) {
            chars3[i] = (char) (chars3[i] ^ mask(i));
        }
        decoded[3] = new String(chars3).intern();
        char chars4[] = "".toCharArray();
        for(int i=0; i< chars4.length;i++) {
            chars4[i] = (char) (chars4[i] ^ mask(i));
        }
        decoded[4] = new String(chars4).intern();
        char chars5[] = "".toCharArray();
        for(int i=0; i< chars5.length;i++) {
            chars5[i] = (char) (chars5[i] ^ mask(i));
        }
        decoded[5] = new String(chars5).intern();
        strings = decoded;
    }
}
