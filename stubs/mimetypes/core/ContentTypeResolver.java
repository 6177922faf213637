/*
 * Stand-in for the outside mimetypes.core library (no registry serves it):
 * resolves a content type from a file name with the JDK's file name map.
 */
package mimetypes.core;

import java.net.URLConnection;

public class ContentTypeResolver {

    /** Returns the content type for the file name's extension, or null. */
    public String resolve(String fileName) {
        return URLConnection.getFileNameMap().getContentTypeFor(fileName);
    }
}
