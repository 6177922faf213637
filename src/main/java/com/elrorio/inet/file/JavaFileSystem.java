package com.elrorio.inet.file;

import java.io.File;

/**
 * The local disk as a {@link JFileSystem}. A child path is taken below its
 * parent even when it starts with a separator.
 */
public class JavaFileSystem implements JFileSystem {

    public JFile getFile(String path) {
        return new JavaFile(new File(path));
    }

    public JFile getFile(JFile parent, String child) {
        return new JavaFile(new File(parent.getPath(), child));
    }
}
