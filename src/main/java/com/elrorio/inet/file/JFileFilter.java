package com.elrorio.inet.file;

/**
 * Chooses the files that a directory listing returns.
 */
public interface JFileFilter {

    boolean accept(JFile file);
}
