package com.elrorio.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

public final class FileUtil {

    private FileUtil() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /** The path of file's folder relative to base, with '/' between names. */
    public static String getRelativePath(File base, File file) throws IOException {
        return getRelativePath(base, file, true);
    }

    /**
     * The path of file (of its folder when parentOnly) relative to base,
     * with '/' between names; "" for base itself, null when file is not under base.
     */
    public static String getRelativePath(File base, File file, boolean parentOnly) throws IOException {
        String basePath = base.getCanonicalPath();
        File target = file.getCanonicalFile();
        if (parentOnly)
            target = target.getParentFile();
        if (target == null)
            return null;
        String path = target.getPath();
        if (path.equals(basePath))
            return "";
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!path.startsWith(prefix))
            return null;
        return path.substring(prefix.length()).replace(File.separatorChar, '/');
    }

    /** The paths of every file below dir. */
    public static Vector listPaths(File dir) {
        Vector paths = new Vector();
        FileTreeEnumerator files = new FileTreeEnumerator(dir.getPath(), "*", true, false, false);
        while (files.hasMoreElements())
            paths.addElement(((File) files.nextElement()).getPath());
        return paths;
    }

    /** The paths of every folder below dir that holds nothing. */
    public static Vector listEmptyDirs(File dir) {
        Vector paths = new Vector();
        FileTreeEnumerator files = new FileTreeEnumerator(dir.getPath(), "*", true, true, false);
        while (files.hasMoreElements()) {
            File file = (File) files.nextElement();
            String[] children = file.list();
            if (file.isDirectory() && children != null && children.length == 0)
                paths.addElement(file.getPath());
        }
        return paths;
    }
}
