/*
 * Checks the SFTP attribute and name blocks three ways: against a real OpenSSH sftp-server process
 * spoken to over its standard streams, by carrying a local file's attributes through SftpName onto
 * another file, and by reading a hand-built version 4 block. The first test frames each packet as
 * a 4-byte length then the body, reads replies with frame(), and decodes the reply's attribute
 * block with SftpFileAttributes.readFrom. The JUnit temporary directory holds the files whose
 * attributes are set and compared.
 */
package com.elrorio.inet.sftp.packets;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.file.JavaFile;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.inet.ssh.types.SshUint32;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// The packets themselves cannot load (SftpPacket's static initialiser asks Class.forName for a hidden
// name), so these tests reach the attribute and name blocks that the packets carry.
class SftpFileAttributesTest {

    @TempDir
    Path dir;

    @Test
    @Timeout(10)
    void decodesTheAttributesThatOpenSshsSftpServerSends() throws Exception {
        Path file = dir.resolve("data.bin");
        // 1234 zero bytes fix the size that the server must report.
        Files.write(file, new byte[1234]);
        // These bits must come back decoded, with a leading '-' for a regular file.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r-----"));
        // setTimes takes modify, access and create time, and null leaves the create time alone;
        // 1000000000000 and 1100000000000 milliseconds come back from the server as 1000000000 and
        // 1100000000 seconds.
        Files.getFileAttributeView(file, BasicFileAttributeView.class)
                .setTimes(FileTime.fromMillis(1000000000000L), FileTime.fromMillis(1100000000000L), null);
        // Needs OpenSSH's sftp-server at this path; it speaks SFTP on its stdin and stdout with no
        // SSH transport around it.
        Process server = new ProcessBuilder("/usr/lib/openssh/sftp-server").start();
        try {
            DataOutputStream out = new DataOutputStream(server.getOutputStream());
            DataInputStream in = new DataInputStream(server.getInputStream());
            out.write(new byte[] {0, 0, 0, 5, 1, 0, 0, 0, 3}); // SSH_FXP_INIT, version 3
            out.flush();
            assertEquals(2, frame(in).read()); // SSH_FXP_VERSION
            byte[] path = file.toString().getBytes("UTF-8");
            // The packet length counts the type byte, the 4-byte request id and the 4-byte string
            // length before the path: 1 + 4 + 4 = 9, plus the path bytes.
            out.writeInt(9 + path.length);
            out.writeByte(17); // SSH_FXP_STAT
            // Request id 7, which the reply must echo.
            out.writeInt(7);
            out.writeInt(path.length);
            out.write(path);
            out.flush();
            InputStream reply = frame(in);
            assertEquals(105, reply.read()); // SSH_FXP_ATTRS
            assertEquals(7, SshUint32.readIntFrom(reply));
            SftpFileAttributes attrs = SftpFileAttributes.readFrom(reply);
            // An empty frame after reading means readFrom consumed exactly the attribute block
            // that the server wrote.
            assertEquals(0, reply.available());
            assertEquals(1234, attrs.getSize());
            assertEquals("-rw-r-----", attrs.getPermissions().toString());
            // The server reports the file's real owner, so the expected uid comes from the local
            // file system.
            assertEquals(Files.getAttribute(file, "unix:uid"), attrs.getUid());
            assertEquals(1000000000L, attrs.getMtime());
            assertEquals(1100000000L, attrs.getAtime());
        } finally {
            // destroy ends the server whatever the assertions did, so no process outlives the
            // test.
            server.destroy();
        }
    }

    @Test
    void carriesALocalFilesAttributesOntoAnother() throws Exception {
        Path from = dir.resolve("from");
        Path to = dir.resolve("to");
        Files.createDirectory(from);
        Files.createFile(to);
        Files.setPosixFilePermissions(from, PosixFilePermissions.fromString("rwx--x---"));
        // The name entry and a second, hand-built attribute block go onto one stream and are read
        // back in that order.
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        SftpName.forFile(new JavaFile(from.toFile())).writeTo(wire);
        assertFalse(wire.toString().contains(dir.toString())); // the long name gives no local path away
        // A raw attribute block written straight after the name; the rewrite compared at the end
        // keeps its permissions but drops its extended pair and the flag that announced it.
        wire.write(new byte[] {(byte) 0x80, 0, 0, 4, 0, 0, 1, (byte) 0xff, 0, 0, 0, 1, 0, 0, 0, 1, 'k', 0, 0, 0, 0});
        InputStream in = new ByteArrayInputStream(wire.toByteArray());

        SftpName name = SftpName.readFrom(in);
        // Only the last path element is carried as the file name.
        assertEquals("from", name.getFileName());
        // The leading d shows that the directory type travels with the permissions.
        assertEquals("drwx--x---", name.getAttrs().getPermissions().toString());
        // Applying the attributes to a regular file sets its permission bits; the type letter has
        // no part in the PosixFilePermissions string compared next.
        name.getAttrs().setupFileAttributes(new JavaFile(to.toFile()));
        assertEquals("rwx--x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(to)));

        SftpFileAttributes extended = SftpFileAttributes.readFrom(in); // permissions 0777 and one extended pair
        assertEquals(0, in.available());
        assertEquals("-rwxrwxrwx", extended.getPermissions().toString());
        ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
        extended.writeTo(rewritten);
        assertArrayEquals(new byte[] {0, 0, 0, 4, 0, 0, 1, (byte) 0xff}, rewritten.toByteArray());
    }

    @Test
    void readsVersion4AttributesPastWhatTheyDoNotKeep() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x17d); // size, permissions, access, create and modify time, ACL, subsecond times
        out.writeByte(2); // directory
        out.writeLong(5);
        out.writeInt(0755);
        // Each time is eight bytes of seconds and four of subseconds: access 100 and 1, create 150
        // and 2, modify 200 and 3.
        out.writeLong(100);
        out.writeInt(1);
        out.writeLong(150);
        out.writeInt(2);
        out.writeLong(200);
        out.writeInt(3);
        out.writeInt(0); // empty ACL
        InputStream in = new ByteArrayInputStream(bytes.toByteArray());

        SftpFileAttributes2 attrs = SftpFileAttributes2.readFrom(in);
        // Nothing is left, so the create time, the subsecond parts and the ACL were all consumed,
        // even though no getter returns them.
        assertEquals(0, in.available());
        assertEquals("drwxr-xr-x", attrs.getPermissions().toString());
        assertEquals(5, attrs.getSize());
        assertEquals(100, attrs.getAtime());
        assertEquals(200, attrs.getMtime());
        ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
        // The rewritten block must read back with the same type, permissions and modify time.
        attrs.writeTo(rewritten);
        SftpFileAttributes2 again = SftpFileAttributes2.readFrom(new ByteArrayInputStream(rewritten.toByteArray()));
        assertEquals("drwxr-xr-x", again.getPermissions().toString());
        assertEquals(200, again.getMtime());
    }

    /**
     * Reads one length-prefixed SFTP packet and returns its body as a separate stream, so that
     * leftover bytes in a reply show up in available().
     */
    private static InputStream frame(DataInputStream in) throws Exception {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return new ByteArrayInputStream(body);
    }
}
