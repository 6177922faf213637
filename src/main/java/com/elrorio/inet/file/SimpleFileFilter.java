package com.elrorio.inet.file;

import com.elrorio.util.Checks;

/**
 * Accepts the files whose name ends with a suffix, such as ".txt";
 * the empty suffix accepts every file.
 */
public class SimpleFileFilter implements JFileFilter {

    private final String suffix;

    public SimpleFileFilter(String suffix) {
        Checks.checkNotNull(suffix);
        this.suffix = suffix;
    }

    public boolean accept(JFile file) {
        return file.getFilename().endsWith(suffix);
    }
}
