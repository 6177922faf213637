/*
 * Walks a directory tree depth-first and hands matching files out one at a time through the
 * Enumeration interface. The constructor resolves the root and lists it. hasMoreElements and
 * nextElement call advance lazily, and advance resumes the walk from shared state: the current
 * path, the depth, one child index per level and the listing of the current level. A regular file
 * is returned when its name, or its full path, fits a '|'-separated wildcard pattern checked by
 * matchesPattern. The recursive and returnDirectories flags decide whether a directory is skipped,
 * entered, returned or both, and isLoop stops descent into a directory that resolves to the
 * current folder or one of its ancestors.
 */
package com.elrorio.util;

import java.io.File;
import java.util.Enumeration;

public class FileTreeEnumerator implements Enumeration {

    /**
     * Filled once by decode when the class loads, and read by index for verbose output and error
     * reports.
     */
    private static String[] messages = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    /**
     * Gates all diagnostic printing in the constructor and in advance.
     */
    static boolean verbose = false;
    /**
     * Read when each instance is created to size childIndices, so changing it affects only
     * enumerators created afterwards.
     */
    public static int maxDepth = 100;
    public static int defaultLimit = 1000;

    String rootPath = null;
    String currentPath = null;
    int depth = 0;
    /**
     * childIndices[d] is the position of the next entry to examine in the directory open at depth
     * d; only slots 0 through depth are live.
     */
    int childIndices[] = new int[maxDepth];
    String pattern;
    boolean recursive;
    boolean returnDirectories;
    boolean matchFullPath;
    /**
     * needsAdvance true means nextFile is stale or consumed and advance must run before answering;
     * hasPending says whether nextFile holds an unconsumed result.
     */
    boolean hasPending = false;
    File nextFile = null;
    boolean needsAdvance = true;
    /**
     * Listing of currentPath, fetched again on every descent and climb, so childIndices[depth]
     * always indexes into the current level.
     */
    String[] entries = null;

    public FileTreeEnumerator(String rootPath, String pattern, boolean recursive, boolean returnDirectories, boolean matchFullPath) {
        File file = new File(rootPath);
        try {
            // A canonical root has no "." or ".." segments, so the parent climb in advance, which
            // cuts at the last separator, removes whole path segments.
            this.rootPath = file.getCanonicalPath();
        } catch (Exception e) {
            System.err.println(messages[6]);
            this.rootPath = file.getAbsolutePath();
        }
        currentPath = new String(this.rootPath);
        for (int index = 0; index < maxDepth; ++index) {
            childIndices[index] = 0;
        }
        this.pattern = new String(pattern);
        this.recursive = recursive;
        this.returnDirectories = returnDirectories;
        this.matchFullPath = matchFullPath;
        File currentFile = new File(this.rootPath);
        entries = currentFile.list();
        if (verbose) {
            try {
                System.out.print(new StringBuffer().append(messages[3]).append(currentFile.getCanonicalPath()).toString());
            }
            catch (Exception e) {
                System.err.println(messages[6]);
                System.out.println(new StringBuffer().append(messages[8]).append(currentFile.getAbsolutePath()).toString());
            }
            System.out.print(this.recursive ? messages[5] : "");
            System.out.print(this.returnDirectories ? messages[4] : "");
            System.out.print(this.matchFullPath ? messages[2] : "");
            System.out.print(messages[1]);
            System.out.print(entries.length);
            System.out.println(messages[7]);
            System.out.println(new StringBuffer().append(messages[0]).append(pattern).toString());
        }
    }

    /**
     * Advances only if the previous result was consumed, so a preceding hasMoreElements call is
     * not skipped over; after the walk ends this returns null.
     */
    public Object nextElement() {
        if (needsAdvance) {
            advance();
        }
        needsAdvance = true;
        return nextFile;
    }

    /**
     * Repeated calls without nextElement return the same answer, because advance sets needsAdvance
     * to false once it stages a file.
     */
    public boolean hasMoreElements() {
        if (needsAdvance) {
            advance();
        }
        return hasPending;
    }

    /**
     * Each loop pass either examines one entry at the current depth or climbs one level, and it
     * returns as soon as a result is staged or the root level is exhausted.
     */
    private void advance() {
        if (verbose) {
            System.out.println(new StringBuffer().append(messages[12]).append(currentPath).toString());
        }
        while (true) {
            if (depth != -1 && needsAdvance) {
                if (verbose) {
                    System.out.println(new StringBuffer().append(messages[9]).append(currentPath).toString());
                    System.out.println(new StringBuffer().append(messages[13]).append(Integer.toString(depth)).toString());
                    System.out.println(new StringBuffer().append(messages[0]).append(pattern).toString());
                    System.out.println(new StringBuffer().append(messages[10]).append(Integer.toString(childIndices[depth])).toString());
                }
                if (childIndices[depth] == entries.length) {
                    // current directory exhausted: climb back to the parent
                    if (--depth < 0) break;
                    // Strips a trailing separator so the cut below drops the last segment; for
                    // example "/a/b/" becomes "/a/b" and then "/a". The parent's index was already
                    // moved past this directory before descent, so the walk resumes at the next
                    // sibling.
                    if (currentPath.endsWith(File.separator)) {
                        currentPath = currentPath.substring(0, currentPath.length() - File.separator.length());
                    }
                    currentPath = currentPath.substring(0, currentPath.lastIndexOf(File.separator));
                    File pathFile = new File(currentPath);
                    entries = pathFile.list();
                    continue;
                }
                String currentEntry = entries[childIndices[depth]];
                File currentFile = new File(new StringBuffer().append(currentPath).append(File.separator).append(entries[childIndices[depth]]).toString());

                if (verbose) {
                    System.out.println(new StringBuffer().append(messages[11]).append(currentPath).append(File.separator).append(entries[childIndices[depth]]).toString());
                }
                if (currentFile.isDirectory()) {
                    // The directory is not returned, and it is also not entered when the walk is
                    // not recursive or the directory loops back.
                    if (!returnDirectories && (!recursive || isLoop(currentFile))) {
                        childIndices[depth] = childIndices[depth] + 1;
                        continue;
                    }
                    if (recursive && !returnDirectories) {
                        // descend into the directory without returning it
                        currentPath = currentFile.getAbsolutePath();
                        // The parent's index is moved past this directory before depth grows, so
                        // climbing back does not revisit it.
                        childIndices[depth] = childIndices[depth] + 1;
                        ++depth;
                        childIndices[depth] = 0;
                        entries = new File(currentPath).list();
                        if (entries == null) entries = new String[0]; // unreadable: nothing to list
                        continue;
                    }
                    // Reaching here means returnDirectories is true.
                    if (!recursive || isLoop(currentFile)) {
                        // return the directory without descending into it
                        childIndices[depth] = childIndices[depth] + 1;
                        nextFile = currentFile;
                        needsAdvance = false;
                        hasPending = true;
                        return;
                    }
                    // return the directory and descend into it
                    currentPath = currentFile.getAbsolutePath();
                    childIndices[depth] = childIndices[depth] + 1;
                    nextFile = currentFile;
                    needsAdvance = false;
                    hasPending = true;
                    ++depth;
                    childIndices[depth] = 0;
                    entries = new File(currentPath).list();
                    if (entries == null) entries = new String[0]; // unreadable: nothing to list
                    return;
                }
                // getPath is currentPath plus separator plus the entry name, so full-path matching
                // sees the walked path, not the entry name alone.
                boolean matches = matchFullPath ? matchesPattern(new String(pattern), currentFile.getPath()) : matchesPattern(new String(pattern), currentFile.getName());
                if (matches) {
                    childIndices[depth] = childIndices[depth] + 1;
                    nextFile = currentFile;
                    needsAdvance = false;
                    hasPending = true;
                    return;
                }
                childIndices[depth] = childIndices[depth] + 1;
                continue;
            }
            if (depth != -1) return;
            nextFile = null;
            hasPending = false;
            needsAdvance = false;
            return;
        }
        // Reached only when depth drops below zero; needsAdvance is set to false so later calls
        // answer "no more" and return null without walking again.
        nextFile = null;
        hasPending = false;
        needsAdvance = false;
    }

    // Wildcard match ('?' and '*') against '|'-separated alternatives
    public boolean matchesPattern(String pattern, String fileName) {
        int iPattern = 0;
        while (true) {
            int iFileName = 0;
            while (true) {
                // An alternative ends at a '|' or at the end of the whole pattern.
                boolean endOfPattern = iPattern >= pattern.length() || pattern.charAt(iPattern) == '|';
                boolean endOfName = iFileName >= fileName.length();
                if (endOfName && endOfPattern) {
                    return true;
                }
                // Star characters left at the end of the name match the empty string.
                if (endOfName && !endOfPattern && pattern.charAt(iPattern) == '*') {
                    ++iPattern; // a star at the end of the name matches nothing
                    continue;
                }
                if (!endOfName && !endOfPattern) {
                    if (pattern.charAt(iPattern) == '?') {
                        ++iPattern;
                        ++iFileName;
                        continue;
                    }
                    if (pattern.charAt(iPattern) == '*') {
                        int savePatternI = ++iPattern;
                        int saveFileNameI = fileName.length();
                        // Appending '|' ensures a hit even when the star sits in the last
                        // alternative, so the substring ends at that alternative's end.
                        int endOfAlternative = (pattern + '|').indexOf('|', savePatternI);
                        // Tries the remaining name's suffixes from the empty one up to the whole
                        // remainder, matching each against the rest of this alternative. For
                        // example, "*.txt" against "a.txt" fails on "" and on "t", and keeps
                        // trying until it reaches ".txt".
                        while (saveFileNameI >= iFileName) {
                            if (matchesPattern(pattern.substring(savePatternI, endOfAlternative), fileName.substring(saveFileNameI))) {
                                return true;
                            }
                            --saveFileNameI;
                        }
                    } else if (pattern.charAt(iPattern) == fileName.charAt(iFileName)) {
                        ++iPattern;
                        ++iFileName;
                        continue;
                    }
                }
                // try the next alternative
                iPattern = pattern.indexOf('|', iPattern);
                if (iPattern == -1) {
                    return false;
                }
                ++iPattern;
                break;
            }
        }
    }

    // true when dir leads back to a folder the walk is in (a link loop)
    private boolean isLoop(File dir) {
        try {
            String target = dir.getCanonicalPath();
            // Climbs from currentPath to the filesystem root comparing canonical paths; a link
            // under /a/b that resolves to /a counts as a loop.
            for (File up = new File(currentPath); up != null; up = up.getParentFile())
                if (up.getCanonicalPath().equals(target)) return true;
        } catch (Exception e) {
            // On an I/O error this counts as no loop, so the directory is still entered or
            // returned.
            System.err.println(messages[6]);
        }
        return false;
    }

    private static String decode(String str) {
        char[] s = str.toCharArray();
        for (int i=0, n=s.length; i < n; i++) {
            // XORs each character with one of five values chosen by i%5; applying the same
            // operation twice gives back the input.
            s[i] ^= (i%5==0)?1:(i%5==1)?36:(i%5==2)?5:(i%5==3)?58:26;
        }
        return (new String(s)).intern();
    }

}
