/*
 * Represents one MIME header line as a name, a value and an ordered list of MimeHeaderAttr
 * attributes. The constructors store the name and pass the value through encodeValue, which leaves
 * some names untouched, rebuilds address lists one address at a time, and otherwise RFC
 * 2047-encodes the text through encodeWord. parse works the other way: it unfolds a raw line,
 * splits it at the first colon and, for names with either of two prefixes, cuts the value at
 * semicolons into attributes. toString joins everything and wraps it with fold. Most branches
 * depend on the static MimeMessage.guard flag, which, when set, bypasses the usual processing.
 */
package com.elrorio.inet.mime;

import com.elrorio.inet.email.EmailAddress;
import com.elrorio.inet.email.EmailAddressList;
import com.elrorio.util.ByteBuffer;
import com.elrorio.util.ByteBufferTokenizer;
import com.elrorio.util.Checks;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The object representation of a single header
 *
 */
public class MimeHeader implements MimeConstants, Serializable {

    /**
     * The name of the Mime header.
     */
    protected String name;

    /**
     * Holds MimeHeaderAttr objects in insertion order. addAttribute keeps one entry per name,
     * compared ignoring case. The three-argument constructor creates it, and every constructor
     * chains there, so it is never null after construction.
     */
    private Vector attributes = null;
    protected String value;

    /**
     * When false, fold returns its input unchanged, so toString emits a single line of any length.
     */
    private boolean folding = true;
    /**
     * Set by fold once it has wrapped a string. While true, fold returns its input as is; toString
     * clears it before each call.
     */
    private boolean folded = false;
    /**
     * One semicolon byte; parse hands it to ByteBufferTokenizer to separate the value from its
     * attributes.
     */
    private static final byte[] separatorBytes;
    /**
     * Lookup table of 22 entries, filled once in the static block and read by index throughout the
     * class.
     */
    private static String[] strings;

    static {
        // Each entry goes through decode, so every table string is interned before any constructor
        // reads strings[0].
        String[] ss = new String[22];
        String s = decode("");
        ss[0] = s;
        String s1 = decode("");
        ss[1] = s1;
        String s2 = decode("");
        ss[2] = s2;
        String s3 = decode("");
        ss[3] = s3;
        String s4 = decode("");
        ss[4] = s4;
        String s5 = decode("");
        ss[5] = s5;
        String s6 = decode("");
        ss[6] = s6;
        String s7 = decode("");
        ss[7] = s7;
        String s8 = decode("");
        ss[8] = s8;
        String s9 = decode("");
        ss[9] = s9;
        String s10 = decode("");
        ss[10] = s10;
        String s11 = decode("");
        ss[11] = s11;
        String s12 = decode("");
        ss[12] = s12;
        String s13 = decode("");
        ss[13] = s13;
        String s14 = decode("");
        ss[14] = s14;
        String s15 = decode("");
        ss[15] = s15;
        String s16 = decode("");
        ss[16] = s16;
        String s17 = decode("");
        ss[17] = s17;
        String s18 = decode("");
        ss[18] = s18;
        String s19 = decode("");
        ss[19] = s19;
        String s20 = decode("");
        ss[20] = s20;
        String s21 = decode("");
        ss[21] = s21;
        strings = ss;
        separatorBytes = (new byte[]{SEMI_COLON});
    }

    // the strings are stored XOR-masked with a five-value key
    private static String decode(String encoded) {
        char[] cs = encoded.toCharArray();
        // The key cycles with the character position modulo 5. For example, index 7 gives 7 % 5 =
        // 2 and uses key 2, and index 9 falls to the default and uses 68. Because XOR undoes
        // itself, applying the same loop twice restores the input.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 68;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interning makes equal results share one instance.
        return new String(cs).intern();
    }

    /**
     * Creates a new MimeHeader object.
     */
    public MimeHeader()
            throws MimeException {
        // Chains through the three-argument constructor so that the attribute vector exists, using
        // strings[0] as the charset.
        this("", "", strings[0]);
    }

    /**
     * Creates a new MimeHeader object.
     */
    public MimeHeader(String name, String value)
            throws MimeException {
        // Uses strings[0] as the charset.
        this(name, value, strings[0]);
    }

    /**
     * Creates a new MimeHeader object.
     */
    public MimeHeader(String name, String value, String charset)
            throws MimeException {
        this.name = name;
        this.value = value;
        this.attributes = new Vector();

        try {
            this.value = this.encodeValue(name, value, charset);
        } catch (UnsupportedEncodingException use) {
            // An unknown charset surfaces as a MimeException whose message ends with the charset
            // name.
            throw new MimeException(strings[3] + charset);
        }
    }

    /**
     * Creates a new MimeHeader object.
     */
    public MimeHeader(byte[] headerString)
            throws MimeException {
        this();
        // this() has already built an empty header with its vector; parse then overwrites name and
        // value from the bytes.
        this.parse(headerString);
    }

    /**
     * Chooses handling by header name, ignoring case. Three names keep their value unchanged, four
     * names are treated as address lists, and all others go through encodeWord. When guard is set,
     * none of this runs and the header name itself is returned.
     */
    private String encodeValue(String headerName, String headerValue, String charset)
            throws UnsupportedEncodingException {

        boolean guard = MimeMessage.guard;

        if (!guard) {

            if (headerName.equalsIgnoreCase(strings[6])
                    || headerName.equalsIgnoreCase(strings[11])
                    || headerName.equalsIgnoreCase(strings[10])) {
                return headerValue;
            }

            boolean addressField = false;

            if (headerName.equalsIgnoreCase(strings[9])) {
                addressField = true;
            }

            if (!addressField) {
                if (headerName.equalsIgnoreCase(strings[8])) {
                    addressField = true;
                }
            }
            if (!addressField) {
                if (headerName.equalsIgnoreCase(strings[7])) {
                    addressField = true;
                }
            }
            if (!addressField) {
                if (headerName.equalsIgnoreCase(strings[4])) {
                    addressField = true;
                }
            }

            if (!addressField) {
                // The offset passed to the encoder is the name length plus two, so a
                // seven-character name passes 9.
                return this.encodeWord(headerValue, charset, headerName.length() + 2);
            }

            //    special-case handling of email address fields
            EmailAddressList addrList = new EmailAddressList(headerValue);
            Enumeration addrEnum = addrList.getEmailAddresses();
            StringBuffer valueB = new StringBuffer();
            int addrCount = 0;
            while (addrEnum.hasMoreElements()) {
                addrCount++;
                EmailAddress addr = (EmailAddress) addrEnum.nextElement();
                String addrPersonalName = addr.getName();
                String addrEmail = addr.getEmail();


                String addrLine = addrEmail;
                if (addrCount != 1) {
                    valueB.append(strings[12]);
                }
                String personalName = addrPersonalName;
                boolean flag = guard;
                if (!flag) {
                    if (personalName == null) { //    not personal address field
                        flag = true;
                    } else {
                        personalName = addrPersonalName.trim();
                    }
                }

                // A null or all-blank personal name leaves only the email on the line.
                if (flag || personalName.length() == 0) {
                    valueB.append(addrLine);
                } else {
                    StringBuffer addrLineB = new StringBuffer();
                    String addrPersonalNameTrimmed = addrPersonalName.trim();
                    String addrEmailTrimmed = addrLine.trim();

                    // These checks decide whether the trimmed name is wrapped in a delimiter. If
                    // it is, the outer characters are handled separately and only the inner text
                    // is encoded.
                    if (!addrPersonalNameTrimmed.startsWith("")) {
                        flag = false;
                    } else {
                        flag = addrPersonalNameTrimmed.endsWith("");
                    }


                    if (!flag) {
                        addrLineB.append(this.encodeWord(addrPersonalNameTrimmed, charset, 0));
                    } else {
                        addrLineB.append("");
                        // Drops the first and last characters; a six-character name keeps
                        // characters 1 through 4.
                        String innerName = addrPersonalNameTrimmed.substring(1,
                                addrPersonalNameTrimmed.length() - 1);
                        addrLineB.append(this.encodeWord(innerName, charset, 0));

                        addrLineB.append("");
                        if (guard) {
                            addrLineB.append(this.encodeWord(addrPersonalNameTrimmed, charset, 0));
                        }
                    }
                    // The trimmed email follows the strings[5] prefix, after the name.
                    addrLineB.append(strings[5] + addrEmailTrimmed + "");
                    valueB.append(addrLineB.toString());
                }
                // With guard set, only the first address is written.
                if (guard) {
                    break;
                }
            }

            return valueB.toString();
        }

        return headerName;
    }

    /**
     * Encodes the text with RFC2047Encoder; a null text is encoded as empty.
     */
    private String encodeWord(String text, String charset, int lineLen)
            throws UnsupportedEncodingException {


        // lineLen is handed to the encoder unchanged; address names pass 0. When guard is set, the
        // text comes back as given, including null.
        boolean guard = MimeMessage.guard;

        if (!guard) {
            if (text == null) {
                text = "";
            }
            return RFC2047Encoder.encode(text, charset, lineLen);
        }

        return text;
    }

    protected void parse(byte[] headerString)
            throws MimeException {
        // Wraps the bytes in a ByteBuffer and delegates to the buffer overload.
        this.parse(new ByteBuffer(headerString));
    }

    /**
     * Parses an unfolded header line into name, value and attributes.
     */
    protected void parse(ByteBuffer buffer)
            throws MimeException {
        boolean vars = MimeMessage.guard;

        // Continuation lines are joined before the colon search, so a fold cannot hide the value.
        // The round trip through String uses the platform default charset for getBytes.
        ByteBuffer unfoldedBuffer = new ByteBuffer(unfold(buffer.toString()).getBytes());

        try {
            // The name ends at the first colon, so colons later in the value stay in the value.
            int pos = unfoldedBuffer.indexOf(COLON);
            ByteBuffer nameBB = unfoldedBuffer.getBuffer(0, pos);
            ByteBuffer theRest = unfoldedBuffer.getBuffer(pos + 1);
            // Only one leading space after the colon is dropped; any further spaces remain part of
            // the value.
            if (theRest.startsWith(" ", strings[17])) {
                //    delimiter
                theRest = theRest.getBuffer(1);
            }
            // The same charset, strings[17], decodes both the name and the value.
            this.name = nameBB.toString(strings[17]);
            boolean bool = false;
            if (!vars) {
                bool = this.name.toLowerCase().startsWith(strings[15]);
            }
            // Names whose lower-cased form starts with strings[15] or strings[16] get their value
            // split at semicolons. The first piece becomes the value and each later piece is
            // parsed as an attribute.
            if ((vars) || (bool) || (this.name.toLowerCase().startsWith(strings[16]))) {
                ByteBufferTokenizer tokenizer = new ByteBufferTokenizer(theRest, separatorBytes);
                this.value = tokenizer.nextBuffer().toString(strings[17]);
                while (tokenizer.hasMoreElements()) {
                    ByteBuffer attrBB = tokenizer.nextBuffer();
                    if (vars) {
                        break;
                    }

                    String attrLine = attrBB.toString().trim();
                    // A blank piece ends the loop, so any pieces after it are ignored.
                    if (attrLine.length() == 0) {
                        break;
                    }

                    MimeHeaderAttr mha = new MimeHeaderAttr();
                    mha.parse(attrBB);
                    // A repeated attribute name replaces the earlier entry in its original
                    // position.
                    addAttribute(mha);
                    if (vars) {
                        Checks.counter += 1;
                        break;
                    }
                }
            } else {
                // All other headers keep everything after the colon as one value, with no
                // attributes.
                this.value = theRest.toString(strings[17]);
            }
        } catch (UnsupportedEncodingException uee) {
            throw new MimeException(strings[13]);
        } catch (Exception e) {
            // Any other exception inside the try is wrapped with its cause, behind the strings[14]
            // message.
            throw new MimeException(strings[14] + e, e);
        }
    }

    /**
     * Returns the name of the header.
     *
     * @return String
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the value of the header.
     *
     * @return String the header value as String
     */
    public String getValue() {
        // Passes the decoded value to MimeMessage.removeChar with the double-quote character.
        return MimeMessage.removeChar(getValueString(), '"');
    }

    /**
     * Returns the header value, decoding RFC 2047 encoded words where present.
     */
    public String getValueString() {
        boolean vars = MimeMessage.guard;
        String result;
        if (!vars) {
            // Names exactly equal to strings[15] or strings[16] return the stored value undecoded.
            // parse matches the same strings only as prefixes.
            if ((this.name.toLowerCase().equals(strings[15]))
                    || (this.name.toLowerCase().equals(strings[16]))) {
                return this.value;
            }

            // Scans for encoded words: the start marker is strings[21], and the end is strings[20]
            // found after it, extended by 2. For example, a start at 4 and an end marker at 20
            // give endPos 22, so substring(4, 22) is decoded and the next search begins at 22.
            if (this.value.indexOf(strings[21]) != -1) {
                StringBuffer sb = new StringBuffer();
                try {
                    int begPos = 0;
                    while (true) {
                        int endPos;
                        int eqPos = this.value.indexOf(strings[21], begPos);
                        if (eqPos == -1) {
                            endPos = -1;
                        } else {
                            endPos = this.value.indexOf(strings[20], eqPos);
                            if (endPos != -1) {
                                endPos += 2;
                            }
                        }
                        // Once no complete word remains, the rest of the value is appended and the
                        // scan ends.
                        if (((vars) || (endPos == -1))) {
                            sb.append(this.value.substring(begPos));
                            if (!vars) {
                                break;
                            }
                        }
                        if (eqPos > begPos) {
                            String preceding = this.value.substring(begPos, eqPos);
                            // Text between two encoded words is kept only if it is not pure
                            // whitespace, so adjacent words join without a gap.
                            if (preceding.trim().length() != 0) {
                                sb.append(preceding);
                            }

                        }
                        begPos = endPos;
                        sb.append(RFC2047Encoder.decode(this.value.substring(eqPos, endPos)));
                        if (!vars) {
                            continue;
                        }
                    }
                } catch (Exception e) {
                    // Any failure while decoding falls back to the stored value untouched.
                    return this.value;
                }
                return sb.toString();
            }

            result = this.value;
        } else {
            result = this.value;
        }
        return result;
    }

    /**
     * Sets the name of the header.
     *
     * @param name the name of the header
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the value of the header.
     *
     * @param value the value of the header
     */
    public void setValue(String value) {
        // Stores the value as given, without the encoding the constructors apply.
        this.value = value;
    }

    /**
     * Adds the mimeheader attribute.
     *
     * @param attr the MimeHeaderAttr object which is to be added to the header
     */
    public void addAttribute(MimeHeaderAttr attr) {
        boolean vars = MimeMessage.guard;

        int index = -1;

        // Compares names lower-cased across every entry. Since names are kept unique, at most one
        // index matches.
        for (int i = 0; i < this.attributes.size(); i++) {
            MimeHeaderAttr existing = (MimeHeaderAttr) this.attributes.elementAt(i);
            boolean bool = false;
            if (!vars) {
                bool = existing.name.toLowerCase().equals(attr.name.toLowerCase());
            }
            if ((vars) || (bool)) {
                index = i;
            }
            if (vars) {
                break;
            }
        }
        if ((vars) || (index != -1)) {
            // Replacing in place keeps the attribute's position in getAttributes and in toString
            // output.
            this.attributes.set(index, attr);
            if (!vars) {
                return;
            }
        }
        this.attributes.add(attr);
    }

    /**
     * Adds the mimeheader attribute.
     *
     * @param name  The name of the attribute
     * @param value The value of the attribute
     */
    public void addAttribute(String name, String value)
            throws MimeException {

        // Wraps the pair in a MimeHeaderAttr and applies the same replace-or-append rule.
        addAttribute(new MimeHeaderAttr(name, value));
    }

    /**
     * Removes the mimeheader attribute.
     */
    public void removeAttribute(int index) {

        // The index counts positions in getAttributes order. Vector throws
        // ArrayIndexOutOfBoundsException for an index out of range.
        this.attributes.removeElementAt(index);
    }

    /**
     * Returns the attribute with the given name, ignoring case, or null.
     */
    public MimeHeaderAttr getAttribute(String name) {
        boolean vars = MimeMessage.guard;

        // Returns the first entry whose lower-cased name equals the lower-cased argument.
        for (int ii = 0; ii < this.attributes.size(); ++ii) {
            MimeHeaderAttr attr = (MimeHeaderAttr) this.attributes.elementAt(ii);
            boolean bool = false;
            if (!vars) {
                bool = attr.name.toLowerCase().equals(name.toLowerCase());
            }
            if ((vars) || (bool)) {
                return attr;
            }
            if (vars) {
                break;
            }
        }
        return null;
    }

    /**
     * Returns all the attributes for this header.
     *
     * @return Enumeration of objects which are of class MimeHeaderAttr.
     */
    public Enumeration getAttributes() {


        // Enumerates the live vector, so later additions or removals show through.
        return this.attributes.elements();
    }

    /**
     * Returns the object as a string ready to print to the mime header.
     *
     * @return String
     */
    public String toString() {
        boolean vars = MimeMessage.guard;
        StringBuffer sb = new StringBuffer(this.name);
        // Output is built as name, strings[2], value, and then strings[1] before each attribute's
        // own toString.
        sb.append(strings[2]);
        sb.append(this.value);

        for (int ii = 0; ii < this.attributes.size(); ++ii) {
            sb.append(strings[1]);
            if (vars) {
                break;
            }
            sb.append(((MimeHeaderAttr) this.attributes.elementAt(ii)).toString());
            if (vars) {
                break;
            }
        }

        if (!vars) {
            // Clearing folded first makes fold wrap this fresh string. Without it, a second
            // toString would return the text unwrapped.
            this.folded = false;
            return fold(sb.toString());
        }


        return sb.toString();

    }

    /**
     * Wrap the string at the end of every line.  If no whitespace is available words are split into several
     * lines.  This will fold the header.
     *
     * @param rawHeader The string to fold
     * @return The folded string
     */
    protected String fold(String rawHeader) {
        boolean vars = MimeMessage.guard;


        int wrapWidth;

        if (!this.folding) {
            return rawHeader;
        }
        // Lines are wrapped at 75 characters; shorter headers, or headers already folded, return
        // unchanged.
        wrapWidth = 75;
        if ((!vars) && (rawHeader.length() > wrapWidth) && (!this.folded)) {
            StringBuffer tok = new StringBuffer();
            boolean first = true;
            // The leading part, up to and including the position found here, is copied onto the
            // first line unbroken.
            int lengthLimit = rawHeader.indexOf("");
            lengthLimit++;
            String foldedString;
            String restString;
            foldedString = rawHeader.substring(0, lengthLimit);
            restString = rawHeader.substring(lengthLimit);

            tok.append(foldedString);
            while (true) {
                // Breaks at the last space at or before index 75. For example, a 120-character
                // rest with its last such space at 60 gives a 60-character piece and a
                // 60-character rest starting with that space; since 60 ≤ 75, that rest closes the
                // header after strings[19].
                int space = restString.lastIndexOf(" ", wrapWidth);
                if (space <= 0) {
                    // no whitespace to break at: cut the rest into pieces of the wrap width
                    try {
                        while (true) {
                            if (first) {
                                // The first hard cut is sized so that prefix and piece total 75; a
                                // 10-character prefix gives a 65-character cut.
                                int cut = wrapWidth - foldedString.length();
                                foldedString = restString.substring(0, cut);
                                restString = restString.substring(cut);
                            } else {
                                foldedString = restString.substring(0, wrapWidth);
                                restString = restString.substring(wrapWidth);
                            }
                            if (first) {
                                first = false;
                                tok.append(foldedString);
                            } else {
                                tok.append(" " + foldedString);
                            }
                            if (restString.length() <= wrapWidth) {
                                break;
                            }
                            tok.append(strings[18]);
                        }
                        tok.append(strings[19] + restString);
                    } catch (IndexOutOfBoundsException e) {
                        // If a cut runs past the string, for example a negative cut when the
                        // prefix exceeds 75, the remaining text is appended followed by
                        // strings[18].
                        tok.append(restString + strings[18]);
                    }
                    break;
                }
                // The space stays at the start of the rest, so the next piece begins with it.
                foldedString = restString.substring(0, space);
                restString = restString.substring(space);
                if (first) {
                    first = false;
                    tok.append(foldedString);
                } else {
                    tok.append(" " + foldedString);
                }
                if (restString.length() > wrapWidth) {
                    // strings[18] separates each wrapped piece from the next, and later pieces are
                    // prefixed with a space.
                    tok.append(strings[18]);
                    continue;
                }
                tok.append(strings[19] + restString);
                break;
            }
            this.folded = true;
            return tok.toString();
        }
        return rawHeader;
    }

    /**
     * Unfold the string: it is split at the fold delimiter and the trimmed pieces are joined with single
     * spaces. This will unfold the header.
     *
     * @param foldedHeader The string to unfold
     * @return The unfolded string
     */
    protected String unfold(String foldedHeader) {
        boolean vars = MimeMessage.guard;

        StringBuffer uf = new StringBuffer();
        // StringTokenizer treats each character of strings[18] as a delimiter and skips empty
        // tokens, so runs of delimiters collapse.
        StringTokenizer tok = new StringTokenizer(foldedHeader, strings[18]);
        boolean first = true;
        while (tok.hasMoreElements()) {
            String token = ((String) tok.nextElement()).trim();
            if (vars) {
                break;
            }
            if (first) {
                uf.append(token);
                if (vars) {
                    break;
                }
            } else {
                // Pieces are trimmed and joined with single spaces; for example, "Subject: a" and
                // "  b" become "Subject: a b".
                uf.append(" " + token);

            }

            first = false;


        }
        return uf.toString();
    }

    /**
     * Get the value of folding.
     *
     * @return Value of folding.
     */
    public boolean isFolding() {
        return this.folding;
    }

    /**
     * Set the value of folding.
     *
     * @param v Value to assign to folding.
     */
    public void setFolding(boolean v) {
        // Takes effect on the next toString.
        this.folding = v;
    }

    /**
     * Returns true if the header has a name that is not blank.
     */
    public boolean isValid() {
        boolean vars = MimeMessage.guard;
        String nameTrimmed = this.name;
        // A null name, or one that is only whitespace, is invalid. When guard is set, null is not
        // checked.
        if (!vars) {
            if (this.name == null) {
                return false;
            }
            nameTrimmed = this.name.trim();
        }
        if ((nameTrimmed.length() > 0)) {
            return true;
        }
        return false;
    }
}
