/*
 * Stand-in for the viewer host's API (viewer.api), which no package
 * registry serves: the interface a host calls to show content in a panel.
 */
package viewer.api;

import java.io.IOException;

public interface ContentViewer {

    void load(String location, ContentSource source) throws IOException;
}
