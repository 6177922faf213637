package com.elrorio.inet.mime;

import com.elrorio.util.ByteBuffer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Represents one or more MimeHeaderAttr attributes within a Header element.  For instance the header Content-Type includes
 * the subtype.  In a message with the header &quot;Content-Type: text/plain; charset=us-ascii&quot; the charset attribute
 * would include under the value, &quot;us-ascii&quot;.
 *
 * @see MimeHeader
 */
public class MimeHeaderAttr implements MimeConstants, Serializable {
    //This is the collection of special characters that needs to be quoted
    private static final char[] specialChars = new char[]{};
    protected String name;
    protected String value;
    /**
     * Create a blank MimeHeaderAttr object, with the ability to populate the setName and setValue methods at a later time.
     *
     * @see #setName
     * @see #setValue
     */
    public MimeHeaderAttr() {
        name = "";
        value = "";
    }
    /**
     * Create a MimeHeaderAttr from a String.  If the string is improperly formatted, a MimeException will be thrown.
     *
     * @param raw The string to format and store as attribute.
     * @throws MimeException Thrown if the string is incorrectly formatted.
     */
    public MimeHeaderAttr(final String raw) throws MimeException {
        this();
        parse(raw.getBytes());
    }
    /**
     * Create a MimeHeaderAttr from a vector of bytes.  If the bytes is improperly formatted, a MimeException will be thrown.
     *
     * @param raw The bytes to parse and store as attribute.
     * @throws MimeException Thrown if the bytes are incorrectly formatted.
     */
    public MimeHeaderAttr(final byte[] raw) throws MimeException {
        this();
        parse(raw);
    }
    /**
     * Creates a MimeHeaderAttr from a name and value pair using the default character set.  The value
     * is encoded per RFC 2047.
     *
     * @param name  The header name.
     * @param value The actual value of the header.
     * @throws MimeException Thrown if there is a problem encoding the value.
     * @see Base64
     */
    public MimeHeaderAttr(final String name, final String value) throws MimeException {
        this(name, value, strings[3]);
    }
    /**
     * Creates a MimeHeaderAttr from a name and value pair.  The pair's charset is user specified.  The value
     * is encoded per RFC 2047.
     *
     * @param name    The header name.
     * @param value   The actual value of the header.
     * @param charset The character set to use.
     * @throws MimeException Thrown if there is a problem encoding the value.
     * @see Base64
     */
    public MimeHeaderAttr(final String name, final String value, final String charset)
        throws MimeException {
        this.name = name;
        this.value = value;
        try {
            this.value = encodeValue(value, charset);
            if (!value.startsWith("") && needsQuoting()) {
                this.value = "" + this.value + "";
            }
        } catch (UnsupportedEncodingException e) {
        	 throw new MimeException(strings[4] +  charset);
        }
    }
    private String encodeValue(final String value, final String charset)
        throws UnsupportedEncodingException {
        return RFC2047Encoder.encode(value, charset, 0);
    }
    /**
     * Class Initialization.  Parse a vector of bytes.  If not correctly formatted, throws a MimeException.
     *
     * @param raw The byte vector to parse.
     * @throws MimeException Thrown if the vector is incorrectly formatted.
     */
    protected void parse(final byte[] raw) throws MimeException {
        parse(new ByteBuffer(raw));
    }
    /**
     * Class Initialization.  Parse a buffer of bytes.  If not correctly formatted, throws a MimeException.
     *
     * @param raw The byte buffer to parse.
     * @throws MimeException Thrown if the buffer is incorrectly formatted.
     */
    protected void parse(final ByteBuffer raw) throws MimeException {
        try {
            final String rawStr = raw.toString(strings[2]).trim();
            final int index = rawStr.indexOf('=');
            String n;
            String v = null;
            if (index == -1) {
                n = rawStr;
            } else {
                n = rawStr.substring(0, index);
                v = rawStr.substring(index + 1);
            }
            this.name = n;
            value = v;
            if (name != null) {
                name = name.trim();
            }
            if (value != null) {
                value = value.trim();
            }
        } catch (UnsupportedEncodingException e) {
        	 throw new MimeException(strings[1], e);
        } catch (StringIndexOutOfBoundsException e) {
            throw new MimeException(strings[0] + raw.toString(), e);
        }
    }
    /**
     * Returns the name of the attribute
     *
     * @return Name of the attribute.
     */
    public String getName() {
        return name;
    }
    /**
     * Sets the name of the attribute.
     *
     * @param name The name of the attribute.
     */
    public void setName(final String name) {
        this.name = name;
    }
    /**
     * Gets the value of the attribute with any quotes removed.
     *
     * @return The value of the attribute.
     * @throws MimeException Thrown if the value wasn't correctly encoded.
     */
    public String getValue()
        throws MimeException {
        return MimeMessage.removeChar(getValueString(), '"');
    }
    /**
     * Gets the value of the attribute as a string with any quotes preserved.
     *
     * @return The value of the attribute as a string.
     * @throws MimeException Thrown if the value wasn't correctly encoded.
     */
    public String getValueString()
        throws MimeException {
        if (value != null && value.indexOf(strings[5]) != -1) {
            try {
            	return RFC2047Encoder.decode(value);
            } catch (UnsupportedEncodingException e) {
                throw new MimeException(e.getMessage(), e);
            }
        } else {
            return value == null ? "" : value;
        }
    }
    /**
     * Sets the value of the attribute.
     *
     * @param value The value of the attribute.
     */
    public void setValue(final String value) {
        this.value = value;
    }
    /**
     * Returns a textual representation of this MimeHeaderAttr object.
     *
     * @return A String representation of this object.
     */
    public String toString() {
        if (value != null) {
            return name + "" + value;
        }
        return name;
    }
    private boolean needsQuoting() {
        final char[] c = value.toCharArray();
        boolean quote = false;
        for (int i = 0; i < c.length && !quote; i++) {
            for (int j = 0; j < specialChars.length; j++) {
                if (c[i] == specialChars[j]) {
                    quote = true;
                    break;
                }
            }
        }
        return quote;
    }
    // XOR mask used to decode the string table below
    private static int mask(int position) {
        switch (position % 5) {
            case 0:
                return 46;
            case 1:
                return 91;
            case 2:
                return 6;
            case 3:
                return 74;
            default:
                return 86;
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
