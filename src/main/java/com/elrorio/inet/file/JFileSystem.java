package com.elrorio.inet.file;

/**
 * A file system that hands out {@link JFile}s by path.
 */
public interface JFileSystem {

    JFile getFile(String path);

    JFile getFile(JFile parent, String child);
}
