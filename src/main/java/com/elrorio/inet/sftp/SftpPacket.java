/*
 * Base for SFTP packets that carry a one-byte type and a request id. It also has a reflective
 * factory that builds a concrete subclass from a stream. readFrom calls a static method on the
 * given subclass, using a method name and single parameter type resolved by name once at class
 * load, and turns every failure into an SftpException. writeTo emits only the shared header.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

public abstract class SftpPacket {

    private static final String methodName;
    private static final Class[] parameterTypes;

    protected final int type;
    /**
     * Stays 0 until setId is called; SftpServer copies each request's id onto its response this
     * way.
     */
    protected long id = 0;

    static Class readerClass;

    /**
     * Shared mutable flag that SftpRandomAccessFile and SftpServer read to change how they close,
     * read and loop.
     */
    public static boolean debugMode;

    /**
     * Initialized before the static block because static initializers run in textual order.
     */
    private static String separator = decodeString(toXorChars(""));

    static {
        methodName = decodeString(toXorChars(""));
        Class readerClassClass = readerClass == null ? loadClass(decodeString(toXorChars("" +
            ""))) : readerClass;
        readerClass = readerClassClass;
        // readFrom therefore matches only a static method that declares exactly one parameter of
        // this class.
        parameterTypes = new Class[] { readerClassClass };
    }

    public static SftpPacket readFrom(InputStream in, Class sftpPacketClass) throws SftpException {
        try {
            return (SftpPacket)sftpPacketClass.getMethod(methodName, parameterTypes).invoke(null, in);
        } catch (InvocationTargetException e) {
            // The factory method's own exception is unwrapped so the message names it rather than
            // the reflective wrapper; a missing method or an illegal access is reported the same
            // way below.
            Throwable cause = e.getTargetException();
            throw new SftpException(cause.getClass().getName() + separator + cause.getMessage());
        } catch (Exception e) {
            throw new SftpException(e.getClass().getName() + separator + e.getMessage());
        }
    }

    public static SftpPacket readFrom(SshReader in, Class sftpPacketClass) throws SftpException {
        try {
            return (SftpPacket)sftpPacketClass.getMethod(methodName, parameterTypes).invoke(null, in);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            throw new SftpException(cause.getClass().getName() + separator + cause.getMessage());
        } catch (Exception e) {
            throw new SftpException(e.getClass().getName() + separator + e.getMessage());
        }
    }

    protected SftpPacket(int aType) {
        type = aType;
    }

    public int getType() {
        return type;
    }

    public void setId(long aId) {
        id = aId;
    }

    public long getId() {
        return id;
    }

    /**
     * Writes the type as one SSH byte, then the id as an SSH uint32.
     */
    public void writeTo(OutputStream out) throws IOException {
        Checks.checkNotNull(out);
        SshByte.writeIntTo(type, out);
        SshUint32.writeLongTo(id, out);
    }

    public void writeTo(SshWriter out) throws IOException {
        Checks.checkNotNull(out);
        out.writeByte(type);
        out.writeUint32(id);
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turning this into an Error lets static initializers call it without handling a
            // checked exception; thrown there, the Error propagates as is and the class cannot be
            // initialized.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Only a one-character input is changed here, XORed with 33, which decodeString then XORs with
     * 3, a net change of 34.
     */
    private static char[] toXorChars(String input) {
        char[] buf = input.toCharArray();
        if (buf.length == 1) {
            buf[0] ^= 33;
        }
        return buf;
    }

    /**
     * XORs each character with a mask chosen by its position modulo 5, then interns the result.
     */
    private static String decodeString(char[] buf) {
        int len = buf.length;
        for(int i = 0; i < len; i++) {
            char mask;
            switch(i % 5) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 30;
                    break;
                case 2:
                    mask = 31;
                    break;
                case 3:
                    mask = 77;
                    break;
                default:
                case 4:
                    mask = 33;
                    break;
            }
            buf[i] ^= mask;
        }
        return new String(buf).intern();
    }
}
