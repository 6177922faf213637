/*
 * Stand-in for the viewer host's API (viewer.api), which no package
 * registry serves: where a viewer reads its content and writes it back.
 */
package viewer.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ContentSource {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
