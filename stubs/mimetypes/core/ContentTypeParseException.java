/*
 * Stand-in for the outside mimetypes.core library (no registry serves it):
 * thrown for a string that is not a content type.
 */
package mimetypes.core;

public class ContentTypeParseException extends Exception {

    public ContentTypeParseException(String message) {
        super(message);
    }
}
