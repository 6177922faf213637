/*
 * Stand-in for the outside mime.util.ContentType (no registry serves it):
 * only what FtpBaseImplementation's auto transfer mode calls.
 */
package mime.util;

/**
 * A MIME content type, type/subtype[; parameters].
 */
public class ContentType {

    private String primaryType;

    public ContentType(String contentType) {
        int slash = contentType.indexOf('/');
        if (slash <= 0)
            throw new IllegalArgumentException(contentType);
        primaryType = contentType.substring(0, slash).trim().toLowerCase();
    }

    public String getPrimaryType() {
        return primaryType;
    }
}
