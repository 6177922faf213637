/*
 * Checks that JavaFileSystem exposes the local disk through JFile, all inside a temporary folder.
 * The first test covers creating folders and files, filtered and unfiltered listing, positioned
 * reads, permissions, renaming, links, a file system rooted in a folder, and recursive deletion.
 * The second test covers how JFileOpenFlags and the access mask govern opening a file.
 */
package com.elrorio.inet.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaFileSystemTest {

    /**
     * Read-only access mask, passed each time a random access file is opened.
     */
    private static final JAcl.Mask READ = new JAcl.Mask(JAcl.Mask.READ_DATA);

    @TempDir
    Path tmp;

    private final JFileSystem fs = new JavaFileSystem();

    @Test
    void servesTheLocalDiskAsJFiles() throws Exception {
        // The leading slash of "/sub" does not make it absolute here: it resolves to tmp/sub.
        JFile dir = fs.getFile(fs.getFile(tmp.toString()), "/sub");
        dir.createNewDirectory();
        assertEquals(tmp.resolve("sub").toString(), dir.getPath());
        JFile text = fs.getFile(dir, "a.txt");
        OutputStream out = new JFileOutputStream(text);
        out.write("hello world".getBytes());
        out.close();
        fs.getFile(dir, "b.log").createNewFile();
        assertEquals("[a.txt]", Arrays.toString(names(dir.listFiles(new SimpleFileFilter(".txt")))));
        // The TreeSet sorts the names, because the order of the unfiltered listing is not
        // asserted.
        assertEquals("[a.txt, b.log]", new TreeSet(Arrays.asList(names(dir.listFiles()))).toString());

        JRandomAccessFile raf = text.getRandomAccessFile(new JFileOpenFlags(0), READ);
        byte[] buf = new byte[10];
        // "hello world" has 11 bytes; from offset 6 only "world" is left, so 5 of the 10 requested
        // bytes come back and the next read reports end of file with -1.
        raf.setFilePointer(6);
        assertEquals(5, raf.read(buf));
        assertEquals("world", new String(buf, 0, 5));
        assertEquals(-1, raf.read(buf));
        raf.close();
        assertEquals(11, text.getFilesize());

        // Octal 0640 gives the owner read and write and the group read, shown as -rw-r-----.
        text.setPermissions(new JFilePermissions(0640));
        assertEquals("-rw-r-----", text.getPermissions().toString());
        assertEquals("drwx", dir.getPermissions().toString().substring(0, 4));
        JFile renamed = fs.getFile(dir, "c.txt");
        text.renameTo(renamed);
        // renameTo updates the renamed object itself, so text now carries c.txt's path.
        assertEquals(renamed.getPath(), text.getPath());
        JFile link = fs.getFile(dir, "link");
        link.createNewLink(renamed);
        assertEquals(renamed.getPath(), link.getLinkTarget().getPath());
        // A file that is not a link is its own link target, as the very same object.
        assertSame(renamed, renamed.getLinkTarget());
        // the folder that ServiceFactory.serveSftp serves stands for "/": no path leads out of it
        JFile served = new JavaFileSystem(tmp.toString()).getFile("/../sub/c.txt");
        // The "/.." at the root cannot climb out, so the path lands on the c.txt renamed earlier
        // and is reported relative to the rooted folder.
        assertTrue(served.exists() && served.getPath().equals("/sub/c.txt"), served.getPath());

        dir.deleteRecursive();
        assertFalse(dir.exists());
        // deleteRecursive removes sub and its contents but leaves the temp folder.
        assertTrue(Files.exists(tmp));
    }

    @Test
    void opensOnlyAsTheFlagsAllow() throws Exception {
        JFile file = fs.getFile(tmp.toString() + "/f");
        // Flags 0 open only an existing file, so the missing f throws.
        assertThrows(FileNotFoundException.class, () -> file.getRandomAccessFile(new JFileOpenFlags(0), READ));
        file.getRandomAccessFile(new JFileOpenFlags(JFileOpenFlags.CREATE), READ).close();
        assertTrue(file.exists());
        Files.write(tmp.resolve("f"), "old content".getBytes());
        // CREATE together with EXCLUSIVE refuses a file that already exists.
        assertThrows(IOException.class,
                () -> file.getRandomAccessFile(new JFileOpenFlags(JFileOpenFlags.CREATE | JFileOpenFlags.EXCLUSIVE), READ));
        JRandomAccessFile readOnly = file.getRandomAccessFile(new JFileOpenFlags(0), READ);
        // The READ mask alone rejects writes, even though the file opened.
        assertThrows(IOException.class, () -> readOnly.write(new byte[1]));
        readOnly.close();
        OutputStream out = new JFileOutputStream(file);
        out.write('x');
        out.close();
        // The stream replaced "old content" rather than overwriting only its first byte.
        assertEquals("x", Files.readString(tmp.resolve("f")));
    }

    /**
     * Maps the JFiles to their file names, keeping their order.
     */
    private static String[] names(JFile[] files) {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
            names[i] = files[i].getFilename();
        return names;
    }
}
