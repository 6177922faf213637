package com.elrorio.inet.file;

import java.io.File;
import java.nio.file.Paths;

/**
 * The local disk as a {@link JFileSystem}, or one folder of it seen as "/":
 * then every path, absolute or with "..", resolves inside that folder. A
 * child path is taken below its parent even when it starts with a separator.
 */
public class JavaFileSystem implements JFileSystem {

    private final File root;

    public JavaFileSystem() {
        this(null);
    }

    public JavaFileSystem(String root) {
        this.root = root == null ? null : new File(root).getAbsoluteFile();
    }

    public JFile getFile(String path) {
        if (root == null)
            return new JavaFile(new File(path));
        return new JavaFile(root, new File(root, Paths.get("/", path).normalize().toString()));
    }

    public JFile getFile(JFile parent, String child) {
        return getFile(parent.getPath() + "/" + child);
    }
}
