/*
 * Models a MIME message as an ordered list of headers, a body and nested parts, where each part is
 * itself a MimeMessage. It can be parsed from raw bytes or built through setters, and getMessage
 * turns it back into bytes. The byte constructor splits off the header block, parseHeaders turns
 * unfolded lines into MimeHeader objects through addHeader, and parseParts splits a multipart body
 * on the boundary attribute into child messages built recursively. Headers live in both the
 * headers vector and the lowercase-keyed headerIndex, which the add, replace and remove methods
 * keep in step. Mutators set changed so getMessage rebuilds its output instead of returning the
 * bytes it was built from.
 */
package com.elrorio.inet.mime;

import com.elrorio.inet.util.Codec;
import com.elrorio.inet.util.CodecFactory;
import com.elrorio.inet.util.Uuencode;
import com.elrorio.util.ByteBuffer;
import com.elrorio.util.ByteBufferTokenizer;
import com.elrorio.util.Checks;
import com.elrorio.util.TrialLicense;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Because every part is another MimeMessage, parsing, header lookup and serialization all recurse
 * through the same code at each level of the tree.
 */
public class MimeMessage implements MimeConstants, Serializable {

    /**
     * Body bytes given by a setBody caller, held unencoded; getMessage encodes them with the codec
     * selected by getContentTransferEncoding, and when non-empty they are written instead of
     * messageBody.
     */
    protected byte[] definedBody;
    /**
     * Body bytes exactly as parsed, still transfer-encoded; for a multipart body this is only the
     * text before the first boundary marker. getBodyData decodes it on read, and every setBody
     * overload clears it.
     */
    protected byte[] messageBody;
    /**
     * The bytes passed to the parsing constructor; getMessage returns this array itself while
     * changed is false.
     */
    protected byte[] message;
    /**
     * Cached type string, written by setContentType, by addPart and by addHeader when the
     * lowercased header name equals strings[7].
     */
    protected String contentType;
    protected String characterEncoding;
    /**
     * Headers in output order; the same name may appear more than once.
     */
    protected Vector headers;
    /**
     * Child messages in the order they were added; getMessage writes them in this order.
     */
    protected Vector parts;
    /**
     * Maps each lowercased header name to the header most recently stored under it, so lookups by
     * name skip scanning the headers vector.
     */
    protected Hashtable headerIndex;
    /**
     * Set by every mutator and read by getMessage; while false and message is non-null, the stored
     * bytes are returned unchanged.
     */
    protected boolean changed;

    public MimeMessage() {
        // when set, the licence check below is skipped
        boolean skipLicenseCheck = guard;
        this.definedBody = null;
        this.messageBody = null;
        this.message = null;
        this.contentType = null;
        this.characterEncoding = null;
        this.headers = new Vector();
        this.parts = new Vector();
        this.headerIndex = new Hashtable();
        this.changed = false;

        // Unless skipLicenseCheck was read as true, a failed licence check aborts construction
        // with a RuntimeException carrying the licence log.
        TrialLicense license = new TrialLicense();
        if (!skipLicenseCheck) {
            if (license.checkLicense() == false) {
                throw new RuntimeException(license.getLog());
            }
            this.headers = new Vector();
            this.parts = new Vector();
        }
        // guard changes only when Checks.state is nonzero; it then becomes the opposite of its
        // value at entry, and since it is static the new value applies to every later
        // construction.
        if (Checks.state != 0) {
            guard = !skipLicenseCheck;
        }
    }

    /**
     * Parses raw bytes into headers, body and parts; any parsing failure is swallowed, so the
     * object keeps whatever headers and parts were read before the failure.
     */
    public MimeMessage(byte[] obj)
        throws MimeException {
        this.definedBody = null;
        this.messageBody = null;
        this.message = null;
        this.contentType = null;
        this.characterEncoding = null;
        this.headers = new Vector();
        this.parts = new Vector();
        this.headerIndex = new Hashtable();
        this.changed = false;

        // Kept so that an unmodified parsed message serializes back to exactly these bytes.
        this.message = obj;
        try {
            ByteBuffer bb = new ByteBuffer(obj);

            ByteBuffer headerBuffer = new ByteBuffer();
            ByteBuffer bodyBuffer = new ByteBuffer();
            // When the separator in strings[9] is found, everything before it is the header block
            // and the body starts 4 bytes past the match; for a match at index 120, headers are
            // bytes 0 to 119 and the body starts at byte 124.
            int index = bb.indexOf(strings[9].getBytes());
            if (index != -1) {
                headerBuffer.append(bb.getBuffer(0, index));
                bodyBuffer.append(bb.getBuffer(index + 4));
            }
            else {
                // Without that separator the input is split into lines on strings[4]; lines are
                // sent to the header block until the first line that is neither folded nor
                // contains COLON, and from then on every line goes to the body.
                ByteBufferTokenizer tokenBuffers = new ByteBufferTokenizer(bb, strings[4].getBytes(), true, false);
                boolean inBody = false;
                ByteBuffer currentBuffer;
                while (tokenBuffers.hasMoreElements()) {
                    currentBuffer = (ByteBuffer) tokenBuffers.nextElement();
                    // The inBody test is what keeps a later line such as "a: b" in the body once
                    // body text has started, even though it contains a colon.
                    if (!inBody && ((currentBuffer.indexOf(SPACE) == 0) || (currentBuffer.indexOf(TAB) == 0))) {
                        // folded header line
                        headerBuffer.append(currentBuffer);
                        // The delimiter removed by the tokenizer is added back after each line, so
                        // both buffers keep their line breaks.
                        headerBuffer.append(strings[4].getBytes());
                    }
                    else if (!inBody && (currentBuffer.indexOf(COLON) != -1)) {
                        headerBuffer.append(currentBuffer);
                        headerBuffer.append(strings[4].getBytes());
                    }
                    else {
                        // Once set, inBody stays true for the rest of the input.
                        inBody = true;
                        bodyBuffer.append(currentBuffer);
                        bodyBuffer.append(strings[4].getBytes());
                    }
                }
            }

            // Headers must be parsed first, because parseParts decides how to split the body from
            // the header stored under strings[0].
            this.parseHeaders(headerBuffer);
            this.parseParts(bodyBuffer);
        }
        catch (Exception e) {
            // a malformed message keeps whatever was parsed so far
        }
        finally {
            // parseHeaders and addPart set changed as a side effect; clearing it here makes
            // getMessage return the input bytes for a message that was only parsed.
            this.changed = false;
        }
    }

    /**
     * Rebuilds the bytes from the current state unless the message was parsed and left unmodified.
     * The order is: each header followed by strings[4], one extra strings[4], the body, then every
     * part behind a boundary line, and finally a closing boundary line. Text pieces are converted
     * with the charset named by strings[2].
     */
    public byte[] getMessage()
        throws MimeException {
        if ((this.message != null) && !this.changed) {
            return this.message;
        }
        try {
            ByteBuffer messageBuffer = new ByteBuffer();
            for (int i = 0; i < this.headers.size(); ++i) {
                // Each header is written through its toString, in the order held in headers.
                messageBuffer.append(((MimeHeader) this.headers.elementAt(i)).toString(), strings[2]);
                messageBuffer.append(strings[4], strings[2]);
            }

            // This flag decides both which body is written and whether the first part gets a
            // separating line of its own.
            boolean hasDefinedBody = (this.definedBody != null) && (this.definedBody.length > 0);
            if (hasDefinedBody) {
                messageBuffer.append(strings[4], strings[2]);
                // The codec is chosen from the header that getContentTransferEncoding reads; when
                // CodecFactory returns none for that value, the body bytes are written unencoded.
                Codec codec = CodecFactory.getCodec(this.getContentTransferEncoding());
                if (codec == null) {
                    messageBuffer.append(this.definedBody);
                }
                else {
                    char[] b = codec.encode(this.definedBody);
                    if (codec instanceof Uuencode) {
                        // uuencoded output is wrapped every 64 characters
                        for (int i = 0; i < b.length; ++i) {
                            // A line break goes before every 64th character after the first, so
                            // 150 encoded characters come out as lines of 64, 64 and 22; this
                            // break is a bare '\n', not strings[4].
                            if ((i % 64 == 0) && (i > 0)) {
                                messageBuffer.append('\n');
                            }
                            messageBuffer.append(b[i]);
                        }
                    }
                    else {
                        messageBuffer.append(new String(b), strings[2]);
                    }
                }
                // A line ending after the encoded body is added only when parts follow it.
                if (this.parts.size() > 0) {
                    messageBuffer.append(strings[4], strings[2]);
                }
            }
            else {
                // A parsed messageBody already carries the line endings added while parsing, so
                // nothing is added after it.
                messageBuffer.append(strings[4], strings[2]);
                if ((this.messageBody != null) && (this.messageBody.length > 0)) {
                    messageBuffer.append(this.messageBody);
                }
            }

            for (int i = 0; i < this.parts.size(); ++i) {
                // The first part is preceded by strings[4] only when a caller-set body was
                // written; each later part always is.
                if ((i != 0) || hasDefinedBody) {
                    messageBuffer.append(strings[4], strings[2]);
                }
                messageBuffer.append(strings[6], strings[2]);
                // Each boundary line is strings[6], the trimmed value from getBoundary, then
                // strings[4]; the part's own bytes come from a recursive getMessage call.
                messageBuffer.append(this.getBoundary(), strings[2]);
                messageBuffer.append(strings[4], strings[2]);
                messageBuffer.append(((MimeMessage) this.parts.elementAt(i)).getMessage());
            }

            // The closing line puts strings[6] on both sides of the boundary, which is how
            // parseParts finds the end of the parts.
            if (this.parts.size() > 0) {
                messageBuffer.append(strings[4], strings[2]);
                messageBuffer.append(strings[6], strings[2]);
                messageBuffer.append(this.getBoundary(), strings[2]);
                messageBuffer.append(strings[6], strings[2]);
                messageBuffer.append(strings[4], strings[2]);
            }
            return messageBuffer.toByteArray();
        }
        catch (UnsupportedEncodingException ee) {
            throw new MimeException(strings[16], ee);
        }
    }

    /**
     * Splits a multipart body into preamble and child messages. It falls back to storing the whole
     * buffer as messageBody when there is no header under strings[0], when that header's
     * lowercased value does not start with strings[1], or when it lacks a strings[5] attribute
     * value.
     */
    private void parseParts(ByteBuffer bb)
        throws UnsupportedEncodingException, MimeException {
        MimeHeader contentTypeHeader = this.getHeader(strings[0]);
        if (contentTypeHeader == null) {
            this.messageBody = bb.toByteArray();
            return;
        }
        if (contentTypeHeader.getValue().toLowerCase().startsWith(strings[1]) != true) {
            this.messageBody = bb.toByteArray();
            return;
        }
        MimeHeaderAttr boundaryAttr = contentTypeHeader.getAttribute(strings[5]);
        if (boundaryAttr == null || boundaryAttr.value == null) {
            this.messageBody = bb.toByteArray();
            return;
        }
        boundaryAttr = contentTypeHeader.getAttribute(strings[5]);

        // The boundary value is trimmed and every double quote is stripped; strings[3] is placed
        // before it and strings[4] after it, and the result is the marker the body is split on.
        String boundaryMarker = new StringBuffer().append(strings[3]).append(removeChar(boundaryAttr.value.trim(),
            '"')).append(strings[4]).toString();
        String preEmbeddedBoundary = new StringBuffer().append(strings[3]).append(removeChar(boundaryAttr.value.trim(),
            '"')).append(strings[6]).toString();

        // The end of the parts is looked for first as strings[3]+boundary+strings[6], and only if
        // that is absent as strings[6]+boundary+strings[6].
        int embeddedBoundaryPos = bb.indexOf(preEmbeddedBoundary, strings[2]);
        if (embeddedBoundaryPos == -1) {
            String postEmbeddedBoundary = new StringBuffer().append(strings[6]).append(removeChar(boundaryAttr.value.trim(),
                '"')).append(strings[6]).toString();
            embeddedBoundaryPos = bb.indexOf(postEmbeddedBoundary, strings[2]);
        }

        // Bytes from the end marker onward are dropped, so any text after the closing boundary
        // never reaches the parts; without an end marker the whole body is kept.
        ByteBuffer bodyBuffer = null;
        if (embeddedBoundaryPos == -1) {
            bodyBuffer = bb.getBuffer(0);
        }
        else {
            bodyBuffer = bb.getBuffer(0, embeddedBoundaryPos);
        }

        // Only the very start of the body is checked; when it begins with strings[6], strings[4]
        // is put in front before tokenizing.
        if (bodyBuffer.startsWith(strings[6], strings[2])) {
            ByteBuffer buf = new ByteBuffer();
            buf.append(strings[4], strings[2]);
            buf.append(bodyBuffer);
            bodyBuffer = buf;
        }

        // The first token is the text before the first marker and becomes this message's
        // messageBody; every later token is parsed as a complete child message.
        ByteBufferTokenizer bbt = new ByteBufferTokenizer(bodyBuffer, boundaryMarker.getBytes(strings[2]), true, false);
        if (bbt.hasMoreElements()) {
            ByteBuffer b = bbt.nextBuffer();
            this.messageBody = b.toByteArray();
        }

        while (bbt.hasMoreElements()) {
            ByteBuffer b = bbt.nextBuffer();
            // The child constructor swallows its own parse errors. Since the boundary attribute
            // already exists, addPart keeps it, but it does remove this message's header stored
            // under strings[8].
            addPart(new MimeMessage(b.toByteArray()));
        }
    }

    /**
     * Reads header lines split on CR LF, joining folded continuation lines onto the header they
     * continue. A line that starts with a space or tab is appended with its first character
     * removed and no separator. For example, the lines "A: 1", " x", "B: 2" yield the headers "A:
     * 1x" and "B: 2".
     */
    private void parseHeaders(ByteBuffer bb)
        throws UnsupportedEncodingException, MimeException {
        MimeHeader header = null;
        byte[] delim = new byte[2];
        delim[0] = CR;
        delim[1] = LF;

        ByteBufferTokenizer bbt = new ByteBufferTokenizer(bb, delim, true);
        ByteBuffer headerBuffer = bbt.nextBuffer();
        ByteBuffer headerTextBuffer = new ByteBuffer();
        // With only one line in the buffer the loop below never runs; that header is stored only
        // if isValid passes, a check the loop does not make.
        if (!bbt.hasMoreElements()) {
            // a single line: the whole buffer is parsed as one header
            header = new MimeHeader();
            header.parse(bb);
            if (header.isValid()) {
                addHeader(header);
            }
        }

        while (bbt.hasMoreElements()) {
            // set when the input ends inside a folded header
            boolean endOfHeader = false;
            // headerBuffer holds the line read at the end of the previous pass, or the first line,
            // and it starts the next header.
            headerTextBuffer.append(headerBuffer);
            headerBuffer = bbt.nextBuffer();
            // Each continuation line loses only its first whitespace character, and the CR LF
            // between the lines is gone, so the pieces join directly.
            while (headerBuffer.startsWith(" ", strings[2]) || headerBuffer.startsWith("\t", strings[2])) {
                headerTextBuffer.append(headerBuffer.getBuffer(1));
                if (!bbt.hasMoreElements()) {
                    endOfHeader = true;
                    break;
                }
                headerBuffer = bbt.nextBuffer();
            }

            // Text that trims to nothing is not parsed.
            if (headerTextBuffer.toString().trim().length() > 0) {
                header = new MimeHeader();
                header.parse(headerTextBuffer);
                addHeader(header);
            }
            // A fresh buffer is needed because the parsed header may keep the old one.
            headerTextBuffer = new ByteBuffer();

            // When the input ends right after a non-folded line, that line would otherwise be
            // lost, because the outer loop stops once the tokenizer is exhausted; endOfHeader
            // keeps a trailing continuation line from being parsed a second time.
            if (!bbt.hasMoreElements() && !endOfHeader) {
                // the last line is a header of its own
                headerTextBuffer.append(headerBuffer);
                header = new MimeHeader();
                header.parse(headerTextBuffer);
                addHeader(header);
            }
        }
    }

    /**
     * Returns input with every occurrence of rem removed, not only those at the ends, so
     * "\"a\"b\"" becomes "ab"; a null input throws NullPointerException.
     */
    protected static String removeChar(String input, char rem) {
        int length = input.length();
        StringBuffer sb = new StringBuffer(length);

        for (int i = 0; i < length; ++i) {
            char tok = input.charAt(i);
            if (tok != rem) {
                sb.append(tok);
            }
        }

        return sb.toString();
    }

    /**
     * The field is set under the lock; the header is replaced afterwards through addReplaceHeader,
     * which takes the same lock itself.
     */
    public void setContentType(String type)
        throws MimeException {
        synchronized (this) {
            this.contentType = type;
        }
        this.addReplaceHeader(new MimeHeader(strings[0], type));
    }

    public String getContentType() {
        return this.contentType;
    }

    /**
     * Returns the value of the header stored under strings[8], or null when it is absent;
     * getMessage passes this value to CodecFactory to choose the body codec.
     */
    public String getContentTransferEncoding() {
        MimeHeader header = this.getHeader(strings[8]);
        return (header == null) ? null : header.getValue();
    }

    /**
     * Converts with the platform default charset and, unlike the charset overload, leaves all
     * headers unchanged.
     */
    public void setBody(String data) {
        synchronized (this) {
            this.setBody(data.getBytes());
        }
    }

    /**
     * Stores the text encoded in charset as the caller body and records the charset on the header
     * stored under strings[0]. When that header does not exist, one is created with strings[14] as
     * its value.
     */
    public void setBody(String data, String charset)
        throws MimeException {
        synchronized (this) {
            // changed is set before encoding, so it stays true even when the charset is rejected.
            this.changed = true;
            try {
                this.definedBody = data.getBytes(charset);
                this.messageBody = null;
            }
            catch (UnsupportedEncodingException e) {
                throw new MimeException(new StringBuffer().append(strings[13]).append(charset).append(strings[10]).toString(), e);
            }

            // An existing header object is changed in place before being passed to
            // addReplaceHeader.
            MimeHeader contentTypeHeader = this.getHeader(strings[0]);
            if (contentTypeHeader == null) {
                contentTypeHeader = new MimeHeader(strings[0], strings[14]);
            }
            String mimeTypeLowerCase = contentTypeHeader.getValue().toLowerCase();
            // The charset attribute (strings[12]) is added only when the lowercased header value
            // starts with strings[11]; otherwise the header is stored without it.
            if (mimeTypeLowerCase.startsWith(strings[11])) {
                if (charset == null) {
                    contentTypeHeader.addAttribute(new MimeHeaderAttr(strings[12],
                        strings[15]));
                }
                else {
                    contentTypeHeader.addAttribute(new MimeHeaderAttr(strings[12], charset));
                }
            }
            this.addReplaceHeader(contentTypeHeader);
        }
    }

    /**
     * Keeps the array reference as given and clears messageBody, so getBodyData and getMessage
     * both use these bytes from now on.
     */
    public void setBody(byte[] data) {
        synchronized (this) {
            this.changed = true;
            this.definedBody = data;
            this.messageBody = null;
        }
    }
/**
 * Sets the body of the message from a file.  File is read fully before assigned
 * to message.
 * @param filename name of file to assign to message.
 * @exception IOException thrown when problems reading or opening file.
 */

    public void setBody(File filename) throws IOException
    {
        synchronized (this)
        {
            // The stream is opened before the try, so the finally block closes only a stream that
            // was actually opened.
            FileInputStream fis = new FileInputStream(filename);
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The file is copied in 1024-byte reads; a 2500-byte file takes reads of 1024,
                // 1024 and 452 bytes before read returns -1.
                byte []  buffer = new byte[1024];
                int bytesRead = -1;
                while  ((bytesRead = fis.read(buffer)) != -1)
                {
                bos.write(buffer, 0, bytesRead);
                }
                // Delegates to the byte overload, which takes the same lock again; Java monitors
                // are reentrant, so this does not block.
                this.setBody (bos.toByteArray ());
            }
            catch (IOException e)
            {
              // The exception is rethrown as is; the catch exists only alongside the finally that
              // closes the stream.
              throw e;
            }
            finally
            {
            fis.close();
            }
        }
    }

    /**
     * Returns null when no header has that name.
     */
    public String getHeaderValue(String header) {
        MimeHeader h = this.getHeader(header);
        return (h == null) ? null : h.getValue();
    }

    /**
     * Tries a direct lookup with the lowercased name first, then scans the index keys comparing
     * case-insensitively. Because the index keeps one header per name, this returns the most
     * recently indexed header, not the first in headers.
     */
    public MimeHeader getHeader(String h) {
        MimeHeader mh = (MimeHeader) this.headerIndex.get(h.toLowerCase());
        if (mh == null) {
            Enumeration enumeration = this.headerIndex.keys();
            String k = null;
            while (enumeration.hasMoreElements()) {
                k = (String) enumeration.nextElement();
                if (k.equalsIgnoreCase(h)) {
                    mh = (MimeHeader) this.headerIndex.get(k);
                    break;
                }
            }
        }
        return mh;
    }

    /**
     * Decodes the body bytes with the charset from the strings[12] attribute of the header stored
     * under strings[0], defaulting to strings[19]. It never returns null: a missing body and any
     * other failure, including a MimeException from getBodyData, give an empty string.
     */
    public String getBody()
        throws MimeException {
        String body = null;
        byte[] data = null;
        try {
            String charEncoding = null;
            MimeHeader contentType = this.getHeader(strings[0]);
            if (contentType != null) {
                MimeHeaderAttr charsetAttribute = contentType.getAttribute(strings[12]);
                if (charsetAttribute != null) {
                    charEncoding = charsetAttribute.getValue();
                }
            }

            if (charEncoding == null) {
                charEncoding = strings[19];
            }
            data = this.getBodyData();
            if (data != null) {
                // An unknown charset name throws UnsupportedEncodingException here, which the
                // first catch turns into a decode with the platform default.
                body = new String(data, charEncoding);
            }
        }
        catch (UnsupportedEncodingException e) {
            // fall back to the platform default charset
            body = new String(data);
        }
        catch (Exception e) {
            // ignored, an empty body is returned
        }
        return (body == null) ? "" : body;
    }

    /**
     * Returns decoded parsed bytes when messageBody is present, otherwise the caller-set
     * definedBody, which is stored unencoded and so is returned as is.
     */
    public byte[] getBodyData()
        throws MimeException {
        byte[] data = null;
        try {
            if (this.messageBody != null) {
                Codec codec = null;
                MimeHeader contentTransferEncoding = this.getHeader(strings[8]);
                if (contentTransferEncoding != null) {
                    codec = CodecFactory.getCodec(contentTransferEncoding.getValue());
                }
                if (codec != null) {
                    // The raw bytes are turned into characters with the charset named by
                    // strings[2] before being passed to the codec chosen from the strings[8]
                    // header value; with no header or no matching codec the bytes are returned
                    // undecoded.
                    data = codec.decode(new String(this.messageBody, strings[2]).toCharArray());
                }
                else {
                    data = this.messageBody;
                }
            }
            else {
                data = this.definedBody;
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new MimeException(e.getMessage(), e);
        }
        catch (Exception e) {
            // Codec and charset failures both reach the caller as MimeException, keeping the
            // original exception as the cause.
            throw new MimeException(e.getMessage(), e);
        }
        return data;
    }

    /**
     * Returns the trimmed strings[5] attribute of the header stored under strings[0], or null when
     * either is missing; quote characters are kept here, while parseParts strips them.
     */
    public String getBoundary()
        throws MimeException {
        MimeHeader header = this.getHeader(strings[0]);
        if (header == null) {
            return null;
        }

        MimeHeaderAttr attr = header.getAttribute(strings[5]);
        if (attr == null) {
            return null;
        }
        return attr.getValue().trim();
    }

    /**
     * Math.random is in [0, 1), so this is a decimal string for a value in [0, 1000), such as
     * "250.0" for a draw of 0.25.
     */
    private String randomSuffix() {
        return Double.toString(Math.random() * 1000.0);
    }

    /**
     * Appends a child part and makes sure this message has a multipart header with a boundary. The
     * header stored under strings[8] is removed on every call, even when a boundary already
     * existed.
     */
    public void addPart(MimeMessage message)
        throws MimeException {
        synchronized (this) {
            this.changed = true;

            this.parts.addElement(message);

            if (this.getBoundary() == null) {
                // A new boundary is strings[18] followed by the current time in milliseconds and
                // randomSuffix; with a clock of 123456 and a draw of 0.25 the generated part after
                // strings[18] is "123456250.0".
                String boundary = new StringBuffer().append(new String(strings[18])).append(Long.toString(System.currentTimeMillis())).append
                    ("").append(this.randomSuffix()).toString();
                MimeHeader contentTypeHeader = this.getHeader(strings[0]);
                MimeHeader multiContentType = new MimeHeader(strings[0], strings[17]);
                if (contentTypeHeader != null) {
                    // An existing header is reused, keeping its other attributes, only when its
                    // value starts with strings[1]; this comparison is case-sensitive, unlike the
                    // one in parseParts. Otherwise a new header with the value strings[17]
                    // replaces it.
                    if (contentTypeHeader.getValue().startsWith(strings[1])) {
                        multiContentType = contentTypeHeader;
                    }
                }
                multiContentType.addAttribute(new MimeHeaderAttr(strings[5],
                    boundary));
                this.addReplaceHeader(multiContentType);
                // The cached type becomes strings[17] even when an existing header was reused.
                this.contentType = new String(strings[17]);
            }
            this.removeHeader(strings[8]);
        }
    }

    /**
     * Enumerates the live parts vector in insertion order.
     */
    public Enumeration getParts() {
        return this.parts.elements();
    }

    /**
     * An index outside the current parts throws ArrayIndexOutOfBoundsException from Vector.
     */
    public void removePart(int i) {
        synchronized (this) {
            this.changed = true;
            this.parts.removeElementAt(i);
        }
    }

    public void removeParts() {
        synchronized (this) {
            this.changed = true;
            this.parts.clear();
        }
    }

    /**
     * Appends even when a header with the same name already exists; the index then points at this
     * newest one while headers keeps both.
     */
    public void addHeader(MimeHeader header) {
        synchronized (this) {
            this.changed = true;
            String headerName = header.name.toLowerCase();
            if (headerName.equals(strings[7])) {
                this.contentType = header.value;
            }
            this.headers.addElement(header);
            this.headerIndex.put(header.getName().toLowerCase(), header);
        }
    }

    /**
     * Replaces only the first header whose name matches case-insensitively, keeping its position;
     * later duplicates stay in headers. With no match it falls back to addHeader, which appends
     * the header.
     */
    public void addReplaceHeader(MimeHeader header) {
        synchronized (this) {
            this.changed = true;
            int index = this.indexOfHeader(header.name);
            if (index != -1) {
                this.headers.set(index, header);
            }
            else {
                this.addHeader(header);
            }
            this.headerIndex.put(header.name.toLowerCase(), header);
        }
    }

    public void addReplaceHeader(String name, String value)
        throws MimeException {
        synchronized (this) {
            this.addReplaceHeader(new MimeHeader(name, value));
        }
    }

    /**
     * Compares both names lowercased and returns the position of the first match, or -1 when there
     * is none.
     */
    private int indexOfHeader(String name) {
        for (int i = 0; i < this.headers.size(); ++i) {
            MimeHeader header = (MimeHeader) this.headers.elementAt(i);
            if (header.name.toLowerCase().equals(name.toLowerCase())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Builds a MimeHeader and delegates to the synchronized overload; a constructor failure
     * surfaces as MimeException.
     */
    public void addHeader(String name, String value)
        throws MimeException {
        this.addHeader(new MimeHeader(name, value));
    }

    /**
     * Does nothing unless the index holds the lowercased name; otherwise it removes every header
     * with that name, compared case-insensitively.
     */
    public void removeHeader(String name) {
        if (this.headerIndex.containsKey(name.toLowerCase())) {
            this.changed = true;
            // Matches are collected first and removed afterwards, so removing elements does not
            // shift the loop index past a neighbouring match.
            Vector remElements = new Vector();

            for (int i = 0; i < this.headers.size(); ++i) {
                MimeHeader header = (MimeHeader) this.headers.elementAt(i);
                if (header.getName().equalsIgnoreCase(name)) {
                    remElements.add(header);
                }
            }

            for (int i = 0; i < remElements.size(); ++i) {
                this.headers.remove(remElements.elementAt(i));
            }
            this.headerIndex.remove(name.toLowerCase());
        }
    }

    /**
     * Enumerates the live headers vector, so it includes duplicates in output order.
     */
    public Enumeration getHeaders() {
        return this.headers.elements();
    }

    /**
     * Returns a fresh vector of every header with that name in output order; when nothing matches,
     * the enumeration is simply empty.
     */
    public Enumeration getHeaders(String headerName) {
        Vector matchingHeaders = new Vector();
        for (int i = 0; i < this.headers.size(); ++i) {
            MimeHeader header = (MimeHeader) this.headers.elementAt(i);
            if (header.getName().equalsIgnoreCase(headerName)) {
                matchingHeaders.addElement(header);
            }
        }
        return matchingHeaders.elements();
    }

    /**
     * An index outside the current parts throws ArrayIndexOutOfBoundsException from Vector.
     */
    public MimeMessage getPart(int part) {
        return (MimeMessage) this.parts.elementAt(part);
    }

    /**
     * Shared by all instances; the no-argument constructor reads it to decide whether to run the
     * licence check and may change it.
     */
    public static boolean guard;

    /**
     * Twenty text constants built once in the static initializer and used throughout the class by
     * index.
     */
    private static String[] strings = new String[20];

    static {
        {
            // Each of the twenty blocks follows the same steps: take a character array, XOR each
            // character with a key chosen by its position, and store the interned result in one
            // slot.
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                // The key repeats every five characters: positions 0, 5, 10 and so on use 25,
                // positions 1, 6, 11 use 60, and the cycle continues through 122, 71 and 5.
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            // Interning lets this slot share one instance with any equal string constant in the
            // JVM.
            strings[0] = new String(cs).intern();
        }

        {
            char[] cs = ("").toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            // This slot is the prefix that parseParts and addPart test the header value against
            // before treating the message as multipart.
            strings[1] = new String(cs).intern();
        }

        {
            char[] cs = ("").toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            // This slot names the charset for every conversion between text and bytes in
            // getMessage, parseParts, parseHeaders and getBodyData.
            strings[2] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            strings[3] = new String(cs).intern();
        }

        {
            char[] cs = ("").toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            // This slot is the line separator used by the byte constructor's fallback split and by
            // getMessage after each header and boundary line.
            strings[4] = new String(cs).intern();
        }

        {
            char[] cs = ("").toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            // This slot names the boundary attribute that getBoundary, parseParts and addPart read
            // or write.
            strings[5] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            strings[6] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            strings[7] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            // This slot names the header read by getContentTransferEncoding and getBodyData and
            // removed by addPart.
            strings[8] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            // This slot is the separator the byte constructor searches for before falling back to
            // splitting line by line.
            strings[9] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            strings[10] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            strings[11] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            // This slot names the charset attribute that setBody writes and getBody reads.
            strings[12] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            strings[13] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            // This slot is the header value setBody uses when no header is stored under
            // strings[0].
            strings[14] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            strings[15] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            strings[16] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            // This slot is the header value addPart uses for a new multipart header and stores in
            // contentType.
            strings[17] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            // This slot starts every boundary that addPart generates.
            strings[18] = new String(cs).intern();
        }

        {
            char[] cs = "".toCharArray();
            for (int n = cs.length, m = 0; n > m; ++m) {
                char c = cs[m];
                int n2;
                switch (m % 5) {
                    case 0: {
                        n2 = 25;
                        break;
                    }
                    case 1: {
                        n2 = 60;
                        break;
                    }
                    case 2: {
                        n2 = 122;
                        break;
                    }
                    case 3: {
                        n2 = 71;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                ;
                cs[m] = (char) (c ^ n2);
            }
            // This slot is the charset name getBody uses when the header carries no strings[12]
            // attribute.
            strings[19] = new String(cs).intern();
        }

    }
}
