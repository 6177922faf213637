/*
 * Exercises file tree walking and pattern matching on temporary folders, the start, finish and
 * cancel path of a BackgroundTask, and inserting into a GrowableByteBuffer. The file tests build
 * real trees under a JUnit temp directory, including symbolic links and an unreadable folder, and
 * compare the names or relative paths returned. The task test runs a small task on its own thread
 * and waits on its start and done signals.
 */
package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.util.task.BackgroundTask;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

    @Test
    void fileTreeEnumeratorMatchesThePatternAndRecurses(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("sub/deeper"));
        for (String name : new String[] {"a.txt", "b.log", "sub/c.txt", "sub/deeper/d.txt", "sub/e.bin"})
            Files.writeString(dir.resolve(name), name);
        // Recursive walking picks up .txt files in every subfolder, while the non-recursive walk
        // stays at the top and the | pattern accepts either alternative, so b.log matches ?.log.
        assertEquals(new TreeSet(java.util.List.of("a.txt", "c.txt", "d.txt")), names(dir, "*.txt", true));
        assertEquals(new TreeSet(java.util.List.of("a.txt", "b.log")), names(dir, "*.txt|?.log", false));
        FileTreeEnumerator files = new FileTreeEnumerator(dir.toString(), "", false, false, false);
        // Each side of | is a whole pattern, so a*b|c does not match ac, and * can match nothing,
        // so readme* matches readme.
        assertFalse(files.matchesPattern("a*b|c", "ac"));
        assertTrue(files.matchesPattern("a*b|c", "c"));
        assertTrue(files.matchesPattern("readme*", "readme"));
    }

    @Test
    void fileTreeEnumeratorClimbsBackFromLinks(@TempDir Path dir) throws Exception {
        Path root = Files.createDirectories(dir.resolve("root/sub")).getParent().toRealPath();
        Files.writeString(Files.createDirectories(dir.resolve("elsewhere")).resolve("e.txt"), "e");
        Files.writeString(root.resolve("top.txt"), "t");
        Files.writeString(root.resolve("sub/s.txt"), "s");
        // ln leads outside the tree and is followed, so e.txt appears under sub/ln; loop points
        // back at root and adds nothing, so the walk neither repeats files nor recurses without
        // end.
        Files.createSymbolicLink(root.resolve("sub/ln"), dir.resolve("elsewhere"));
        Files.createSymbolicLink(root.resolve("sub/loop"), root);
        java.util.List paths = new java.util.ArrayList();
        for (Object path : FileUtil.listPaths(root.toFile()))
            paths.add(root.relativize(Path.of((String) path)).toString());
        java.util.Collections.sort(paths);
        assertEquals(java.util.List.of("sub/ln/e.txt", "sub/s.txt", "top.txt"), paths);
    }

    @Test
    void fileTreeEnumeratorPassesOverUnreadableFolders(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.txt"), "a");
        File locked = Files.createDirectories(dir.resolve("locked")).toFile();
        Files.writeString(locked.toPath().resolve("x.txt"), "x");
        locked.setReadable(false);
        // The assumption skips the test where the process can read the folder anyway, as root can.
        org.junit.jupiter.api.Assumptions.assumeFalse(locked.canRead(), "root reads every folder");
        // Only a.txt is listed, and the unreadable folder is not reported as empty either.
        assertEquals(1, FileUtil.listPaths(dir.toFile()).size());
        assertEquals(0, FileUtil.listEmptyDirs(dir.toFile()).size());
        locked.setReadable(true);
    }

    private static TreeSet names(Path dir, String pattern, boolean recursive) {
        TreeSet names = new TreeSet();
        FileTreeEnumerator files = new FileTreeEnumerator(dir.toString(), pattern, recursive, false, false);
        while (files.hasMoreElements())
            names.add(((File) files.nextElement()).getName());
        return names;
    }

    /**
     * Polls its latch every 10 ms until released and checks for cancellation between waits, so a
     * cancel ends it within one poll by throwing.
     */
    static class Work extends BackgroundTask {
        final Latch release = new Latch(false);

        protected void execute() throws Exception {
            while (!release.awaitSet(10))
                if (isCanceled())
                    throw new InterruptedException("canceled");
        }
    }

    @Test
    void backgroundTaskStartsFinishesAndCancels() throws Exception {
        Work work = new Work();
        new Thread(work).start();
        // The task must be running and not yet done before release; once released, it finishes
        // with no error recorded.
        assertTrue(work.awaitStart(5000));
        assertFalse(work.isDone());
        work.release.set(true);
        assertTrue(work.awaitDone(5000));
        assertNull(work.getError());

        Work canceled = new Work();
        new Thread(canceled).start();
        assertTrue(canceled.awaitStart(5000));
        // Cancel ends the task through the exception thrown in execute, which getError then
        // returns.
        canceled.cancel();
        assertTrue(canceled.awaitDone(5000));
        assertTrue(canceled.isCanceled());
        assertInstanceOf(InterruptedException.class, canceled.getError());
    }

    @Test
    void growableByteBufferInsertGrowsTheSize() {
        GrowableByteBuffer buffer = new GrowableByteBuffer(2);
        buffer.appendBytes(new byte[] {1, 2, 3});
        // Inserting two bytes at index 1 from offset 0 of the source shifts 2 and 3 to the right,
        // giving five bytes after three were appended.
        buffer.insertBytes(1, new byte[] {9, 9}, 0, 2);
        assertArrayEquals(new byte[] {1, 9, 9, 2, 3}, buffer.toByteArray());
    }
}
