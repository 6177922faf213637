/*
 * Stand-in for the outside mimetypes.core library (no registry serves it):
 * a content type such as "text/plain; charset=us-ascii".
 */
package mimetypes.core;

public class ContentType {

    private String type;

    public ContentType(String contentType) throws ContentTypeParseException {
        int slash = contentType == null ? -1 : contentType.indexOf('/');
        if (slash <= 0 || slash == contentType.length() - 1)
            throw new ContentTypeParseException("Not a content type: " + contentType);
        type = contentType.substring(0, slash).trim();
    }

    /** The primary type, e.g. "text" of "text/plain". */
    public String getType() {
        return type;
    }
}
