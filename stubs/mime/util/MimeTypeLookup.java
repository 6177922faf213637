/*
 * Stand-in for the outside mime.util.MimeTypeLookup (no registry serves it):
 * only what FtpBaseImplementation's auto transfer mode calls, backed by the
 * JDK's file name map.
 */
package mime.util;

import java.net.URLConnection;

/**
 * Finds the MIME type of a file from its name.
 */
public class MimeTypeLookup {

    public static final String DEFAULT_TYPE = "application/octet-stream";

    /** The type for the file name's extension; DEFAULT_TYPE when none is known, never null. */
    public String lookup(String filename) {
        String type = filename == null ? null : URLConnection.getFileNameMap().getContentTypeFor(filename);
        return type != null ? type : DEFAULT_TYPE;
    }
}
