/*
 * Builds a MIME part from a file, a named byte array, a bare byte array or an existing
 * MimeMessage. The file and byte constructors record the file name and the caller's type, then
 * call storeData. storeData derives the content type from the file name, lets setContentType
 * replace the encoding header to match, adds a header carrying the file name attribute and stores
 * the body. getFilename and getContentEncoding read those headers back. Header names and fixed
 * values come from the strings2 table filled by the static initializer, and MimeMessage.guard
 * switches several of these steps.
 */
package com.elrorio.inet.mime;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.MimetypesFileTypeMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Container for MIME attachments.
 */

public class Attachment extends MimeMessage {
    /**
     * Set by the file and named constructors before storeData runs. It stays null for the
     * byte-only and MimeMessage constructors, so storeData then uses the fallback type and adds no
     * file name attribute.
     */
    private String fileName = null;

    /**
     * Holds the caller's type, which storeData passes only as the third argument of the file name
     * attribute; the type given to setContentType is looked up from fileName instead.
     */
    private String contentType = null;

    /**
     * Eleven entries, filled once by the static initializer before any constructor can run. Entry
     * 0 is the default type for constructors given none, and entry 10 is the type used when there
     * is no file name. Entries 2 and 9 are the name and value of the header storeData adds, and
     * entry 4 is its attribute name. Entries 3 and 1 are the header and attribute getFilename
     * falls back to, and entry 5 is the encoding header name. Entry 6 is the primary type compared
     * in setContentType, and entries 7 and 8 are the two encoding values it picks from.
     */
    private static String[] strings2;

public Attachment(File file, String contentType) throws IOException, MimeException {
    // File: create an attachment (read data from file)
    // param: file attachment from file
    // param: mime type

    // Store the filename
    fileName = file.getName();
    this.contentType = contentType;

    // Read the file data
    DataInputStream r = new DataInputStream(new FileInputStream(file));

    // The buffer is sized from file.length() cast to int, so a 3,000,000,000-byte file gives
    // -1,294,967,296 and a NegativeArraySizeException. If the stream ends before the buffer is
    // full, readFully throws EOFException.
    byte[] binary = new byte[(int) file.length()];
    try {
        r.readFully(binary);
    } finally {
        r.close();
    }
    // Runs only after fileName and contentType are set, because storeData reads both.
    storeData(binary);
}

public Attachment(File file) throws IOException, MimeException
    // File: create an attachment (read data from file)
    // param: file attachment
{
    this(file, strings2[0]);
}

public Attachment(String name, byte[] data, String contentType) throws MimeException {
    /**
     * This method creates an attachment
     * @param name Filename for attachment
     * @param data Byte data for attachment
     */
    // Save the filename
    this.fileName = new String(name);
    this.contentType = contentType;

    // Set headers and body
    storeData(data);
}

public Attachment(String name, byte[] data) throws MimeException
/**
 * This method creates an attachment.
 * @param name Filename for attachment
 * @param data Byte data for attachment
 */
{
    this(name, data, strings2[0]);
}

public Attachment(byte[] data) throws MimeException
/**
 * This method creates an attachment.
 * @param data Byte data for attachment
 */
{
    // No file name is recorded, so storeData takes the fallback type (with guard unset) and adds
    // its header without a file name attribute.
    storeData(data);
}

public Attachment(MimeMessage m) throws MimeException
/**
 * This method creates an attachment.
 * @param m Data for attachment
 */
{
    // Copies the message text through the superclass constructor and skips storeData, so no
    // headers are added here and getFilename depends on headers the message already carries.
    super(m.getMessage());
}

private void storeData(byte[] data) throws MimeException {
    boolean guard = MimeMessage.guard;
    // Set the content type for the message
    MimetypesFileTypeMap enc = new MimetypesFileTypeMap();

    String encoded = null;
    // With guard unset, the type is looked up from the file name's extension; with guard set, the
    // file name string itself becomes the type.
    if (!guard) {
        if (fileName != null)
            encoded = enc.getContentType(fileName);
    } else
        encoded = fileName;

    // MimetypesFileTypeMap returns its default type for unknown names rather than null, so this
    // fallback applies when fileName is null.
    if ((!guard) && (encoded == null)) {
        encoded = strings2[10];
    }

    // setContentType also replaces the encoding header, so the encoding follows this derived type,
    // not the caller's contentType field.
    setContentType(encoded);

    /*
     * Add the header carrying the file name
     */

    MimeHeader h = new MimeHeader(strings2[2], strings2[9]);
    // With guard unset, the header replaces any earlier one of the same name and carries the file
    // name attribute when a name exists; with guard set, it is built but never added.
    if (!guard) {
        if (fileName != null) {
            MimeHeaderAttr attr = new MimeHeaderAttr(strings2[4], this.fileName, contentType);
            h.addAttribute(attr);
        }
        addReplaceHeader(h);
    }

    // Now, set the data

    setBody(data);
}

public String getContentType() {
    /**
     * This method returns the content type.
     * @return Content type
     */

    return super.getContentType();
}

/**
 * Chooses the encoding header from the primary type. For "text/plain" the primary type is "text",
 * which is compared ignoring case with strings2[6] to pick strings2[7]; any other or unparseable
 * type gets strings2[8].
 */
public void setContentType(String mimeType) throws MimeException {
    MimeHeader h;

    try {
        String type = new MimeType(mimeType).getPrimaryType();
        if ((MimeMessage.guard) || (type != null)) {
            if (type.equalsIgnoreCase(strings2[6]))
                h = new MimeHeader(strings2[5], strings2[7]);
            else
                h = new MimeHeader(strings2[5], strings2[8]);
        } else
            h = new MimeHeader(strings2[5], strings2[8]);
    }

    catch (MimeTypeParseException ex) {
        h = new MimeHeader(strings2[5], strings2[8]);
    }

    // The encoding header is replaced before the superclass records the type, so a failure there
    // leaves the new encoding header in place.
    addReplaceHeader(h);

    super.setContentType(mimeType);
}

public String getContentEncoding() {
    MimeHeader header = getHeader(strings2[5]);
    // With guard unset, a missing header yields null.
    if ((MimeMessage.guard) || (header != null)) {
        return header.getValue();
    }

    return null;
}

/**
 * Overrides the choice made by setContentType until the next setContentType call replaces it
 * again.
 */
public void setContentEncoding(String contentEncoding) throws MimeException {
    /**
     * This sets the encoding type.
     * @param contentEncoding Content encoding string
     */

    MimeHeader header = new MimeHeader(strings2[5], contentEncoding);
/* Replace the existing header */
    addReplaceHeader(header);
}

public String getFilename() {
    /**
     * This method returns the filename.
     */
    boolean guard = MimeMessage.guard;
    try {

        // Tries the strings2[4] attribute of the strings2[2] header first, then the strings2[1]
        // attribute of the strings2[3] header; with guard set, the fallback is skipped. Any
        // exception, such as a missing header dereferenced on the guard path, is swallowed and
        // yields null.
        MimeHeader header = getHeader(strings2[2]);
        MimeHeaderAttr filename = ((!guard) && (header == null)) ? null : header.getAttribute(strings2[4]);

        if ((!guard) && (filename == null)) {
            header = getHeader(strings2[3]);
            if ((guard) || (header != null)) {
                filename = header.getAttribute(strings2[1]);
                if ((guard) || (filename != null)) {
                    return filename.getValue();
                }
            }
            return null;
        }

        return filename.getValue();
    }
    catch (Exception x) {
    }

    return null;
}

/**
 * This method returns the file attachment as data.
 */
public byte[] getFileData() throws Exception {
    // Returns the stored body as given by getBodyData and passes its exceptions through.
    return getBodyData();
}

static {
    // Builds all eleven entries before publishing them. Each block XORs every character of its
    // literal with one of five keys chosen by index mod 5, so index 7 uses the case 2 key (7 % 5 =
    // 2), then interns the result.
    String decodedStrings[] = new String[11];

    {
        char[] chars = "".toCharArray();

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 51;
                    break;
                case 1:
                    chars[i] ^= 52;
                    break;
                case 2:
                    chars[i] ^= 121;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 17;
                    break;
            }
        }

        decodedStrings[0] = new String(chars).intern();
    }

    {
        // Same key cycle as the first block; only the source literal and the destination index
        // differ, and this holds for every block below.
        char[] chars = "".toCharArray();

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 51;
                    break;
                case 1:
                    chars[i] ^= 52;
                    break;
                case 2:
                    chars[i] ^= 121;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 17;
                    break;
            }
        }

        decodedStrings[1] = new String(chars).intern();
    }

    {
        char[] chars = "".toCharArray();

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 51;
                    break;
                case 1:
                    chars[i] ^= 52;
                    break;
                case 2:
                    chars[i] ^= 121;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 17;
                    break;
            }
        }

        decodedStrings[2] = new String(chars).intern();
    }

    {
        char[] chars = "".toCharArray();

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 51;
                    break;
                case 1:
                    chars[i] ^= 52;
                    break;
                case 2:
                    chars[i] ^= 121;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 17;
                    break;
            }
        }

        decodedStrings[3] = new String(chars).intern();
    }

    {
        char[] chars = "".toCharArray();

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 51;
                    break;
                case 1:
                    chars[i] ^= 52;
                    break;
                case 2:
                    chars[i] ^= 121;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 17;
                    break;
            }
        }

        decodedStrings[4] = new String(chars).intern();
    }

    {
        char[] chars = "".toCharArray();

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 51;
                    break;
                case 1:
                    chars[i] ^= 52;
                    break;
                case 2:
                    chars[i] ^= 121;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 17;
                    break;
            }
        }

        decodedStrings[5] = new String(chars).intern();
    }

    {
        char[] chars = "".toCharArray();

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 51;
                    break;
                case 1:
                    chars[i] ^= 52;
                    break;
                case 2:
                    chars[i] ^= 121;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 17;
                    break;
            }
        }

        decodedStrings[6] = new String(chars).intern();
    }

    {
        char[] chars = "".toCharArray();

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 51;
                    break;
                case 1:
                    chars[i] ^= 52;
                    break;
                case 2:
                    chars[i] ^= 121;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 17;
                    break;
            }
        }

        decodedStrings[7] = new String(chars).intern();
    }

    {
        char[] chars = "".toCharArray();

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 51;
                    break;
                case 1:
                    chars[i] ^= 52;
                    break;
                case 2:
                    chars[i] ^= 121;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 17;
                    break;
            }
        }

        decodedStrings[8] = new String(chars).intern();
    }

    {
        char[] chars = "".toCharArray();

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 51;
                    break;
                case 1:
                    chars[i] ^= 52;
                    break;
                case 2:
                    chars[i] ^= 121;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 17;
                    break;
            }
        }

        decodedStrings[9] = new String(chars).intern();
    }

    {
        char[] chars = "".toCharArray();

        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 51;
                    break;
                case 1:
                    chars[i] ^= 52;
                    break;
                case 2:
                    chars[i] ^= 121;
                    break;
                case 3:
                    chars[i] ^= 75;
                    break;
                default:
                    chars[i] ^= 17;
                    break;
            }
        }

        decodedStrings[10] = new String(chars).intern();
    }

    // Assigned only after every entry is built, so strings2 is either unset or complete.
    strings2 = decodedStrings;
}
}
